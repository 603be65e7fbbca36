/*
 * Predicate that is true when SpendDialog.isCleared reports the tested WeakReference as cleared,
 * so tested values must be WeakReferences.
 */
package in.wellefen.app;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class DialogRefFilter implements Predicate {
    @Override
    public boolean test(Object value) {
        return SpendDialog.isCleared((WeakReference) value);
    }
}
