/*
 * Builder for LoggingEvent; setCommonData builds the given ClientEvent builder and stores the
 * frozen result in the event.
 */
package app.billing;

public final class LoggingEventBuilder extends MessageBuilder {
  public final void setCommonData(ClientEventBuilder commonEvent) {
    ensureMutable();
    LoggingEvent.setCommonEvent((LoggingEvent) instance, (ClientEvent) commonEvent.build());
  }

  public LoggingEventBuilder(GeneratedMessage defaultInstance) {
    super(defaultInstance);
  }
}
