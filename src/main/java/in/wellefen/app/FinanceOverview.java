/*
 * Builds and shows the finance summary dialog for the activity's chosen month and person. Rows
 * from the ledger snapshot are filtered, and their net amounts are totalled and grouped by
 * category. Categories are listed largest first under the headline figures, followed by buttons
 * for the report and notification screens.
 */
package in.wellefen.app;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FinanceOverview {
    public static void show(final InboxActivity activity) {
        List<PaymentRow> rows = LedgerSnapshot.read(activity); Map<Long, Long> net = Finance.net(rows);
        long total = 0; int expenses = 0; long income = 0; Map<String, Long> categories = new TreeMap<>();
        // The person "Household" takes every row of the month; any other value keeps only rows
        // whose owner matches it exactly.
        for (PaymentRow row : rows) if (row.inMonth(activity.month) && (activity.person.equals("Household") || activity.person.equals(row.owner()))) {
            // A row missing from the net map counts as 0. Only a positive net counts as an expense
            // and feeds its category, while zero or negative nets still move the total. addExact
            // throws on long overflow instead of wrapping. Income adds the row's raw paise, not
            // its net.
            long amount = net.getOrDefault(row.id, 0L); total = Math.addExact(total, amount); if (amount > 0) { expenses++; categories.merge(row.category, amount, Long::sum); } if (row.kind.equals("Income") && !row.category.equals("Not a payment")) income = Math.addExact(income, row.paise);
        }
        LinearLayout body = activity.form(activity.rawLabel(activity.month + " · " + activity.person, 14, true), activity.label(Words.t(activity, "Net spending") + " · " + InboxActivity.money(total), 20, true), activity.label(Words.t(activity, "Recorded income") + " · " + InboxActivity.money(income), 16, true), activity.label(Words.t(activity, "Expenses recorded") + " · " + expenses, 14, false));
        // The sort is stable over TreeMap order, so equal totals stay alphabetical: Rent 500, Food
        // 500, Fuel 200 lists Food, Rent, Fuel.
        List<Map.Entry<String, Long>> top = new ArrayList<>(categories.entrySet()); top.sort(FinanceOverview::compareByValueDesc);
        for (Map.Entry<String, Long> entry : top) body.addView(activity.label(Words.t(activity, entry.getKey()) + " · " + InboxActivity.money(entry.getValue()), 15, false));
        body.addView(activity.button("Generate report", () -> FeatureScreens.report(activity))); body.addView(activity.button("Spending notifications", () -> FeatureScreens.alerts(activity)));
        SpendDialog dialog = new SpendDialog(activity, true); dialog.setTitle("Finance overview"); dialog.setView(activity.scroll(body)).setPositiveButton("Done", null).show();
    }

    static int compareByValueDesc(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
        // Comparing b to a gives descending order without subtracting longs.
        return b.getValue().compareTo(a.getValue());
    }
}
