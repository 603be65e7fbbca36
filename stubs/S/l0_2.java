/*
 * Stand-in for the billing library's immutable list (obfuscated S.l0_2): the first size entries of
 * an array, seen as a list.
 */
package S;

import java.util.AbstractList;
import java.util.Objects;

public class l0_2 extends AbstractList {
    public static final Object[] b = new Object[0];
    private final Object[] items;
    private final int size;

    l0_2(int size, Object[] items) {
        this.size = size;
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[Objects.checkIndex(index, size)];
    }

    @Override
    public int size() {
        return size;
    }

    /** This collection as a list, which it already is. */
    public l0_2 c() {
        return this;
    }

    /** Whether this list sees only part of its array (a copy then drops the rest). */
    public boolean g() {
        return size < items.length;
    }
}
