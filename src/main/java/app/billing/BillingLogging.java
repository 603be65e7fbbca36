package app.billing;

import billing.ClientDetails;

/**
 * Helpers that build the payloads sent to the billing logger.
 */
public interface BillingLogging {

  /** Set once the broadcast actions have been registered. */
  boolean BROADCAST_ACTIONS_REGISTERED = registerBroadcastActions();

  /**
   * Register broadcast actions to the logger.
   *
   * @return always {@code true}
   */
  private static boolean registerBroadcastActions() {
    LogDispatcher.register(
        3,
        new Object[] {
          "com.android.vending.billing.PURCHASES_UPDATED",
              BroadcastAction.PURCHASES_UPDATED_ACTION,
          "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED",
              BroadcastAction.LOCAL_PURCHASES_UPDATED_ACTION,
          "com.android.vending.billing.ALTERNATIVE_BILLING",
              BroadcastAction.ALTERNATIVE_BILLING_ACTION
        });
    return true;
  }

  /**
   * Create a message containing the logging payload from the attributes.
   *
   * @param eventCode The event code to send.
   * @param broadcastAction The broadcast action for the event to send.
   * @return The completed message to be logged, or {@code null} if it could not be created.
   */
  static LogEventMessage createLogPayload(int eventCode, BroadcastAction broadcastAction) {
    try {
      MessageBuilder builder = LogEventMessage.newBuilder();
      builder.ensureMutable();
      LogEventMessage.setEventCode((LogEventMessage) builder.instance, eventCode);
      if (!broadcastAction.equals(BroadcastAction.BROADCAST_ACTION_UNSPECIFIED)) {
        builder.ensureMutable();
        LogEventMessage.setBroadcastAction((LogEventMessage) builder.instance, broadcastAction);
      }
      return (LogEventMessage) builder.build();
    } catch (Exception exception) {
      BillingLogger.logError("BillingLogger", "Unable to create logging payload", exception);
      return null;
    }
  }

  /**
   * Create a new message containing the extended logging payload from the attributes.
   *
   * @param errorCode The error code of the event to send, or 0 if none exists.
   * @param eventCode The event code to send.
   * @param clientInfo The client info to be used while we send the log event.
   * @param details The details string for the event to send, or null if none exists.
   * @param broadcastAction The broadcast action for the event to send.
   * @return The completed message to be logged, or {@code null} if it could not be created.
   */
  static LoggingEvent createExtendedLogPayload(
      int errorCode,
      int eventCode,
      ClientDetails clientInfo,
      String details,
      BroadcastAction broadcastAction) {
    try {
      ClientEventBuilder commonEventBuilder = ClientEvent.newBuilder();
      int clientType = clientInfo.clientType;
      commonEventBuilder.ensureMutable();
      ClientEvent.setClientType((ClientEvent) commonEventBuilder.instance, clientType);
      String clientVersion = clientInfo.clientVersion;
      commonEventBuilder.ensureMutable();
      ClientEvent.setClientVersion((ClientEvent) commonEventBuilder.instance, clientVersion);
      int clientVersionCode = clientInfo.clientVersionCode;
      if (clientVersionCode != 0) {
        commonEventBuilder.ensureMutable();
        ClientEvent.setClientVersionCode((ClientEvent) commonEventBuilder.instance, clientVersionCode);
      }
      if (errorCode != 0) {
        commonEventBuilder.ensureMutable();
        ClientEvent.setExtraCode((ClientEvent) commonEventBuilder.instance, errorCode);
      }
      if (details != null) {
        commonEventBuilder.ensureMutable();
        ClientEvent.setDetails((ClientEvent) commonEventBuilder.instance, details);
      }
      LoggingEventBuilder eventBuilder = LoggingEvent.newBuilder();
      eventBuilder.setCommonData(commonEventBuilder);
      eventBuilder.ensureMutable();
      LoggingEvent.setEventCode((LoggingEvent) eventBuilder.instance, eventCode);
      if (!broadcastAction.equals(BroadcastAction.BROADCAST_ACTION_UNSPECIFIED)) {
        eventBuilder.ensureMutable();
        LoggingEvent.setBroadcastAction((LoggingEvent) eventBuilder.instance, broadcastAction);
      }
      return (LoggingEvent) eventBuilder.build();
    } catch (Throwable exception) {
      BillingLogger.logError("BillingLogger", "Unable to create logging payload", exception);
      return null;
    }
  }

  /**
   * Create a truncated error message based on the format 'ExceptionClassName:Message'. Exception
   * class name is separated by message by a colon (:). The method ensures that the return string is
   * at most 40 characters long including the colon (:).
   *
   * @param exception The exception to parse.
   * @return The truncated exception info.
   */
  static String truncatedExceptionInfo(Exception exception) {
    if (exception == null) {
      return null;
    }

    try {
      String simpleName = exception.getClass().getSimpleName();
      String message = exception.getMessage();
      String exceptionString = simpleName + ":" + (message == null ? "" : message);
      int ignored = BillingLogger.MAX_LENGTH;
      if (exceptionString == null) {
        return null;
      } else if (exceptionString.length() <= 40) {
        return exceptionString;
      } else {
        // The first 40 characters.
        return exceptionString.substring(0, 40);
      }
    } catch (Throwable error) {
      BillingLogger.logError("BillingLogger", "Unable to get truncated exception info", error);
      return null;
    }
  }
}
