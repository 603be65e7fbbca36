package app.billing;

/**
 * Builds a text key from a prefix and a number, such as the alert_events name under which a
 * transaction notification is reserved and later released.
 */
public final class LongFormatter {
    private LongFormatter() {}

    public static String key(String prefix, long value) {
        return prefix + value;
    }
}
