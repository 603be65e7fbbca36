/*
 * Stand-in for the billing library's immutable list factory (obfuscated S.J0_2).
 */
package S;

public final class J0_2 {
    /** The first size entries of items, which the caller no longer changes. */
    public static l0_2 h(int size, Object[] items) {
        return new l0_2(size, items);
    }

    /** A list of a copy of items. */
    public static l0_2 j(Object[] items) {
        return h(items.length, items.clone());
    }
}
