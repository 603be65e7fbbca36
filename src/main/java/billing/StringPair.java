package billing;

import common.ValuePair;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(ValuePair connection) {
        // A value that is not a String throws ClassCastException here. Null values are accepted.
        this.first = (String) connection.first;
        this.second = (String) connection.second;
    }
}
