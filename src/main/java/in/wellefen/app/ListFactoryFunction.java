package in.wellefen.app;

import java.util.ArrayList;
import java.util.function.Function;

// Returns a new empty list for a key; kind 0 takes String keys, other kinds Long keys.
public final class ListFactoryFunction implements Function {
    public final int kind;

    public ListFactoryFunction(int kind) {
        this.kind = kind;
    }

    /**
     * The key is only cast, never stored, so a key of the wrong type throws ClassCastException.
     * Each call returns a fresh list.
     */
    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0:
                String str = (String) obj;
                return new ArrayList();
            default:
                Long l = (Long) obj;
                return new ArrayList();
        }
    }
}
