package in.wellefen.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * categories is a TreeMap, so it iterates in name order. sum is the net total of visible rows.
 */
final class LedgerSnapshot$Selection {
   final Map<String, Long> categories = new TreeMap<>();
   boolean recallActive;
   long sum;
   final List<PaymentRow> visible = new ArrayList<>();
}
