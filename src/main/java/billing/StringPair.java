/*
 * Copies a ValuePair into two String fields.
 */
package billing;

import common.ValuePair;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(ValuePair pair) {
        // Each cast throws ClassCastException if its value isn't a String.
        this.first = (String) pair.first;
        this.second = (String) pair.second;
    }
}
