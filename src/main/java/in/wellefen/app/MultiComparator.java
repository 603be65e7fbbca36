/*
 * Lets one Comparator class serve four sorts by fixing kind at construction. compare delegates to
 * the matching static helper and casts both arguments to that sort's element type.
 */
package in.wellefen.app;

import java.util.Comparator;
import java.util.Map;

// Comparators for several sorts; kind selects the ordering.
public final class MultiComparator implements Comparator {
    public final int kind;

    public MultiComparator(int i) {
        kind = i;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                return Commitments.compareCandidates((Commitments.Candidate) a, (Commitments.Candidate) b);
            case 1:
                return FinanceOverview.compareByValueDesc((Map.Entry) a, (Map.Entry) b);
            case 2:
                return Words.compareLengthDesc((String) a, (String) b);
            // Every kind above 2 or below 0 compares map entries by amount.
            default:
                return InboxActivity.compareByAmountDesc((Map.Entry) a, (Map.Entry) b);
        }
    }
}
