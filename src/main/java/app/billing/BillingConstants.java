/*
 * Defines one public static constant: a shared, empty Object array.
 */
package app.billing;

public final class BillingConstants {
    public static final Object[] SHARED_OBJECTS = new Object[0];
}
