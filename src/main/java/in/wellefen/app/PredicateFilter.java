package in.wellefen.app;

import java.util.HashSet;
import java.util.function.Predicate;

// kind 0: keeps names other than the row's owner.
// Other kinds: FeatureScreens.isAlreadyConfirmed against the given set.
public final class PredicateFilter implements Predicate {
    public final int kind;
    public final Object value;

    /**
     * val must be a PaymentRow for kind 0 and a HashSet for other kinds. test() casts it on every
     * call.
     */
    public PredicateFilter(int i, Object val) {
        kind = i;
        value = val;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                // The match is case-sensitive, and a null name throws NullPointerException.
                PaymentRow row = (PaymentRow) value;
                return !((String) obj).equals(row.owner());
            default:
                return FeatureScreens.isAlreadyConfirmed((HashSet) value, (Commitments.Candidate) obj);
        }
    }
}
