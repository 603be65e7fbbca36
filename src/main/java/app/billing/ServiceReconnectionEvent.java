/*
 * A generated message describing a billing service reconnection. It holds the API version, whether
 * a connection already existed, the connection time, whether and how often automatic reconnection
 * was tried, the initialize retry count and the trigger. Each static setter stores its value and
 * sets a presence bit in bitField0_. One default instance is registered when the class loads, and
 * dynamicMethod serves schema info, new instances, builders, the default and a parser from it.
 */
package app.billing;

import androidx.fragment.app.P_2;

public final class ServiceReconnectionEvent extends GeneratedMessage {
    public static final int AUTO_SERVICE_RECONNECTION_ATTEMPT_COUNT_FIELD_NUMBER = 5;
    public static final int AUTO_SERVICE_RECONNECTION_ATTEMPT_FIELD_NUMBER = 4;
    public static final int BILLING_API_VERSION_FIELD_NUMBER = 1;
    public static final int CONNECTION_ESTABLISHED_FIELD_NUMBER = 2;
    public static final int CONNECTION_ESTABLISHMENT_DURATION_MS_FIELD_NUMBER = 3;
    private static final ServiceReconnectionEvent DEFAULT_INSTANCE;
    public static final int INITIALIZE_RETRY_ATTEMPT_COUNT_FIELD_NUMBER = 6;
    public static final int RECONNECTION_TRIGGER_FIELD_NUMBER = 7;
    private int autoServiceReconnectionAttemptCount_;
    private boolean autoServiceReconnectionAttempt_;
    private int billingApiVersion_;
    /**
     * The setters here set presence bits 2 (already established), 4 (duration), 8 (auto attempt),
     * 16 (attempt count), 32 (retry count) and 64 (trigger).
     */
    private int bitField0_;
    private long connectionEstablishmentDurationMs_;
    private int initializeRetryAttemptCount_;
    private boolean isConnectionAlreadyEstablished_;
    private int reconnectionTrigger_;

    static {
        ServiceReconnectionEvent serviceReconnectionEvent = new ServiceReconnectionEvent();
        DEFAULT_INSTANCE = serviceReconnectionEvent;
        GeneratedMessage.registerDefaultInstance(ServiceReconnectionEvent.class, serviceReconnectionEvent);
    }

    public static void setAutoServiceReconnectionAttemptCount(ServiceReconnectionEvent reconnectionEvent, int count) {
        reconnectionEvent.bitField0_ |= 16;
        reconnectionEvent.autoServiceReconnectionAttemptCount_ = count;
    }

    public static void setReconnectionTrigger(ServiceReconnectionEvent reconnectionEvent, int trigger) {
        // Calling getClass on a null event throws before any field changes.
        reconnectionEvent.getClass();
        // The stored value is the result of P_2.d, not the trigger argument itself.
        reconnectionEvent.reconnectionTrigger_ = P_2.d(trigger);
        reconnectionEvent.bitField0_ |= 64;
    }

    public static void setAutoServiceReconnectionAttempt(ServiceReconnectionEvent reconnectionEvent, boolean attempt) {
        reconnectionEvent.bitField0_ |= 8;
        reconnectionEvent.autoServiceReconnectionAttempt_ = attempt;
    }

    public static void setConnectionEstablishmentDurationMs(ServiceReconnectionEvent reconnectionEvent, long durationMs) {
        reconnectionEvent.bitField0_ |= 4;
        reconnectionEvent.connectionEstablishmentDurationMs_ = durationMs;
    }

    public static void setInitializeRetryAttemptCount(ServiceReconnectionEvent reconnectionEvent, int count) {
        reconnectionEvent.bitField0_ |= 32;
        reconnectionEvent.initializeRetryAttemptCount_ = count;
    }

    /**
     * Takes no value: this setter can only mark the connection as already established.
     */
    public static void setIsConnectionAlreadyEstablished(ServiceReconnectionEvent reconnectionEvent) {
        reconnectionEvent.bitField0_ |= 2;
        reconnectionEvent.isConnectionAlreadyEstablished_ = true;
    }

    public static ServiceReconnectionEventBuilder newBuilder() {
        return (ServiceReconnectionEventBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int method) {
        int methodToInvoke = ProtoUtils.getMethodToInvoke(method);
        if (methodToInvoke == 2) {
            // bitField0_ comes first and the fields follow in field-number order.
            // ReconnectionTriggerVerifier.INSTANCE sits directly after reconnectionTrigger_ and is
            // paired with that field.
            Object[] fields = {"bitField0_", "billingApiVersion_", "isConnectionAlreadyEstablished_",
                    "connectionEstablishmentDurationMs_", "autoServiceReconnectionAttempt_",
                    "autoServiceReconnectionAttemptCount_", "initializeRetryAttemptCount_", "reconnectionTrigger_",
                    ReconnectionTriggerVerifier.INSTANCE};
            return new MessageInfo(DEFAULT_INSTANCE, "", fields);
        }
        if (methodToInvoke == 3) {
            return new ServiceReconnectionEvent();
        }
        if (methodToInvoke == 4) {
            return new ServiceReconnectionEventBuilder(DEFAULT_INSTANCE);
        }
        if (methodToInvoke == 5) {
            return DEFAULT_INSTANCE;
        }
        // Codes other than 2 to 6 return null. Code 6 yields a parser for this class.
        if (methodToInvoke != 6) {
            return null;
        }
        return GeneratedMessage.newParser(ServiceReconnectionEvent.class);
    }
}
