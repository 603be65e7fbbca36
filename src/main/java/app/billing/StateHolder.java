/*
 * Holds one public mutable static int, which starts at zero, for any caller to read or change.
 */
package app.billing;

public final class StateHolder {
    public static int count;
}
