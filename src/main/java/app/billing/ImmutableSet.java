/*
 * An immutable set built by create, which removes duplicates through an open-addressing hash table
 * sized by chooseTableSize and returns an empty, singleton or regular set. equals first rejects
 * regular sets whose stored hash differs, then compares size and containment. hashCode sums the
 * element hashes. asList builds a list view once and caches it.
 */
package app.billing;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSet extends ImmutableCollection implements Set {
    public static final int EMPTY_SIZE;
    /**
     * Filled on the first call to asList and returned on later calls. It is transient, so it is
     * left out of serialization.
     */
    public transient ImmutableList cachedAsList;

    static {
        EMPTY_SIZE = 0;
    }

    // Builds an open-addressing hash table of the first n elements; duplicates are dropped.
    public static ImmutableSet create(int n, Object... elements) {
        if (n == 0) {
            return RegularImmutableSet.EMPTY;
        }
        if (n != 1) {
            int tableSize = chooseTableSize(n);
            Object[] table = new Object[tableSize];
            int uniqueCount = 0;
            int hashSum = 0;
            // The caller's array is compacted in place: each new distinct element moves to index
            // uniqueCount, so the distinct elements end up first, in first-seen order. A null
            // element throws, and the message names its index.
            for (int index = 0; index < n; index++) {
                Object element = elements[index];
                if (element != null) {
                    int hashCode = element.hashCode();
                    int smear = AtomicHelper.smear(hashCode);
                    while (true) {
                        // Linear probing: the smeared hash is masked by tableSize - 1, which works
                        // because the size is a power of two. A collision steps to the next slot,
                        // and an equal element ends the probe without inserting. With table size 8
                        // and smear 13, slot 5 is tried, then 6.
                        int slot = smear & (tableSize - 1);
                        Object existing = table[slot];
                        if (existing == null) {
                            elements[uniqueCount] = element;
                            table[slot] = element;
                            hashSum += hashCode;
                            uniqueCount++;
                            break;
                        } else if (existing.equals(element)) {
                            break;
                        } else {
                            smear++;
                        }
                    }
                } else {
                    throw new NullPointerException(LongFormatter.format(index, "at index "));
                }
            }
            // Clears the now-unused tail so no duplicates remain past uniqueCount.
            Arrays.fill(elements, uniqueCount, n, null);
            int trim = 1;
            if (uniqueCount == 1) {
                Object onlyElement = elements[0];
                Objects.requireNonNull(onlyElement);
                return new SingletonImmutableSet(onlyElement);
            } else if (chooseTableSize(uniqueCount) < tableSize / 2) {
                return create(uniqueCount, elements);
            } else {
                int length = elements.length;
                // The array is copied to its exact size unless it is at least three quarters full.
                // For length 8, keeping it needs 6 or more unique elements.
                if (uniqueCount >= (length >> 1) + (length >> 2)) {
                    trim = 0;
                }
                if (trim != 0) {
                    elements = Arrays.copyOf(elements, uniqueCount);
                }
                return new RegularImmutableSet(hashSum, tableSize - 1, uniqueCount, elements, table);
            }
        } else {
            Object onlyElement = elements[0];
            Objects.requireNonNull(onlyElement);
            return new SingletonImmutableSet(onlyElement);
        }
    }

    // Smallest power of two that keeps the load factor below 0.7.
    public static int chooseTableSize(int expectedSize) {
        // For example, 10 gives 16 because 16 × 0.7 = 11.2 is at least 10, and 3 gives 8 because 4
        // × 0.7 = 2.8 is below 3. Large inputs are capped at 1 << 30, and anything from that size
        // up throws.
        int max = Math.max(expectedSize, 2);
        if (max < 751619276) {
            int highestOneBit = Integer.highestOneBit(max - 1) << 1;
            while (highestOneBit * 0.7d < max) {
                highestOneBit <<= 1;
            }
            return highestOneBit;
        }
        if (max >= 1073741824) {
            throw new IllegalArgumentException("collection too large");
        }
        return 1073741824;
    }

    @Override
    public ImmutableList asList() {
        ImmutableList immutableList = this.cachedAsList;
        if (immutableList != null) {
            return immutableList;
        }
        ImmutableList createAsList = createAsList();
        this.cachedAsList = createAsList;
        return createAsList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two regular sets with different stored hashes cannot be equal, so element comparison is
        // skipped for them. Otherwise equality falls back to size plus containsAll, and a
        // NullPointerException or ClassCastException from the other set gives false.
        if (!(obj instanceof ImmutableSet) || !(this instanceof RegularImmutableSet) || !(obj instanceof RegularImmutableSet) || ((RegularImmutableSet) this).hashCodeValue == obj.hashCode()) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Set) {
                Set set = (Set) obj;
                try {
                    if (size() == set.size() && containsAll(set)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException unused) {
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int elementHash;
        Iterator it = iterator();
        int hash = 0;
        while (it.hasNext()) {
            Object next = it.next();
            if (next != null) {
                elementHash = next.hashCode();
            } else {
                elementHash = 0;
            }
            // The double complement leaves the sum unchanged. The result is the wrapping int sum
            // of element hashes, with nulls counting 0, the same sum that create stores as
            // hashSum.
            hash = ~(~(hash + elementHash));
        }
        return hash;
    }

    public ImmutableList createAsList() {
        // Copies the elements into a fresh array and wraps it as a list of the same length.
        Object[] array = toArray(ImmutableCollection.EMPTY_ARRAY);
        return ImmutableList.fromArray(array.length, array);
    }
}
