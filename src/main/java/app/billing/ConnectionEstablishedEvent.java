/*
 * A generated message recording an established billing connection: a nested ClientEvent with
 * result details, plus the connection time in milliseconds. Each static setter stores its value
 * and sets its presence bit in bitField0_, 1 for the details and 2 for the duration. One default
 * instance is built and registered when the class loads. dynamicMethod answers schema, instance,
 * builder, default and parser requests from it.
 */
package app.billing;

public final class ConnectionEstablishedEvent extends GeneratedMessage {
    public static final int BILLING_RESULT_DETAILS_FIELD_NUMBER = 1;
    public static final int CONNECTION_ESTABLISHMENT_DURATION_MS_FIELD_NUMBER = 2;
    /**
     * Set once in the static initializer. newBuilder and dynamicMethod both depend on it.
     */
    private static final ConnectionEstablishedEvent DEFAULT_INSTANCE;
    private ClientEvent billingResultDetails_;
    private int bitField0_;
    private long connectionEstablishmentDurationMs_;

    static {
        ConnectionEstablishedEvent connectionEstablishedEvent = new ConnectionEstablishedEvent();
        DEFAULT_INSTANCE = connectionEstablishedEvent;
        GeneratedMessage.registerDefaultInstance(ConnectionEstablishedEvent.class, connectionEstablishedEvent);
    }

    public static void setConnectionEstablishmentDurationMs(ConnectionEstablishedEvent connectionEstablishedEvent, long durationMs) {
        connectionEstablishedEvent.bitField0_ |= 2;
        connectionEstablishedEvent.connectionEstablishmentDurationMs_ = durationMs;
    }

    public static void setBillingResultDetails(ConnectionEstablishedEvent connectionEstablishedEvent, ClientEvent clientEvent) {
        // Calling getClass on a null event throws before any field changes.
        connectionEstablishedEvent.getClass();
        connectionEstablishedEvent.billingResultDetails_ = clientEvent;
        connectionEstablishedEvent.bitField0_ |= 1;
    }

    public static ConnectionEstablishedEventBuilder newBuilder() {
        return (ConnectionEstablishedEventBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int method) {
        // The raw code is mapped by ProtoUtils.getMethodToInvoke. Codes other than 2 to 6 return
        // null.
        int methodToInvoke = ProtoUtils.getMethodToInvoke(method);
        if (methodToInvoke == 2) {
            // bitField0_ comes first, then the fields in field-number order: details (1) and
            // duration (2).
            Object[] fields = {"bitField0_", "billingResultDetails_", "connectionEstablishmentDurationMs_"};
            return new MessageInfo(DEFAULT_INSTANCE, "", fields);
        }
        if (methodToInvoke == 3) {
            return new ConnectionEstablishedEvent();
        }
        if (methodToInvoke == 4) {
            return new ConnectionEstablishedEventBuilder(DEFAULT_INSTANCE);
        }
        if (methodToInvoke == 5) {
            return DEFAULT_INSTANCE;
        }
        if (methodToInvoke != 6) {
            return null;
        }
        return GeneratedMessage.newParser(ConnectionEstablishedEvent.class);
    }
}
