/*
 * Keeps per-payee categorisation rules in the advanced_rules table and finds the one that fits a
 * payment. A rule covers an inclusive paise range and either one payment method or any method,
 * stored as an empty rail. Both save and match pass the payee through Ledger.normalize, so the
 * stored and looked-up forms compare equal. match returns a rule's category and purpose only when
 * exactly one rule fits; otherwise it returns a Match that asks for review. The screens list
 * rules, add them behind the premium check, and delete them after confirmation before redrawing
 * the list.
 */
package in.wellefen.app;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

final class AdvancedRules {
    public AdvancedRules() {}

    public static void startAddRule(InboxActivity activity) {
        openAddRule(activity);
    }

    public static void removeRule(InboxActivity activity, long id, DialogInterface dialog, int button) {
        deleteRule(activity, id, dialog, button);
    }

    public static void confirmRemove(InboxActivity activity, long id) {
        showRemoveDialog(activity, id);
    }

    public static void create(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every open without touching existing rules. The payee
        // index serves match's exact-payee lookup.
        db.execSQL("CREATE TABLE IF NOT EXISTS advanced_rules(id INTEGER PRIMARY KEY,payee TEXT NOT NULL,min_paise INTEGER NOT NULL,max_paise INTEGER NOT NULL,rail TEXT NOT NULL,category TEXT NOT NULL,purpose TEXT NOT NULL,ask INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS advanced_payee ON advanced_rules(payee)");
    }

    public static void save(Ledger ledger, String payee, long min, long max, String rail, String category, String purpose, boolean ask) {
        // Before the insert, the payee must be non-blank and the range must satisfy 0 <= min <=
        // max <= 100_000_000_000.
        if (payee.trim().isEmpty() || min < 0 || max < min || max > 100_000_000_000L)
            throw new IllegalArgumentException("Enter a payee and a valid amount range");
        ledger.getWritableDatabase().execSQL("INSERT INTO advanced_rules(payee,min_paise,max_paise,rail,category,purpose,ask) VALUES(?,?,?,?,?,?,?)",
                new Object[]{Ledger.normalize(payee), min, max, rail, category, purpose, ask ? 1 : 0});
    }

    public static Match match(SQLiteDatabase db, String payee, long paise, String rail) {
        try (Cursor cursor = db.rawQuery("SELECT min_paise,max_paise,rail,category,purpose,ask FROM advanced_rules WHERE payee=? ORDER BY id DESC",
                new String[]{Ledger.normalize(payee)})) {
            // null means the payee has no rules at all, which differs from a Match that asks.
            if (!cursor.moveToFirst()) return null;
            Match out = new Match();
            int matches = 0;
            do {
                // Both bounds are inclusive, and an empty rail fits every method. For example, a
                // 0–20000 rule with rail "UPI" fits 20000 paise by UPI but not by credit card.
                if (paise >= cursor.getLong(0) && paise <= cursor.getLong(1) &&
                        (cursor.getString(2).isEmpty() || cursor.getString(2).equals(rail))) {
                    matches++; out.category = cursor.getString(3); out.purpose = cursor.getString(4); out.ask = cursor.getInt(5) != 0;
                }
            } while (cursor.moveToNext());
            // With zero or several fitting rules, the copied values are cleared and ask is forced
            // on. For example, rules 0–500 and 300–1000 for one payee both fit 400, so that
            // payment goes to review.
            if (matches != 1) { out.ask = true; out.category = ""; out.purpose = ""; }
            return out;
        }
    }

    public static void add(InboxActivity activity) {
        EditText payee = activity.input("Payee name", "");
        EditText min = activity.input("Minimum amount (₹)", "0");
        EditText max = activity.input("Maximum amount (₹)", "20000");
        EditText purpose = activity.input("Purpose", "");
        Spinner category = activity.choices(AlertParser.CATEGORIES, "Rent");
        Spinner rail = activity.choices(new String[]{"Any method", "UPI", "Credit card", "Debit card", "Netbanking", "Cash"}, "Any method");
        CheckBox ask = new CheckBox(activity);
        ask.setText("Always ask me for this match");
        activity.validDialog("New smart rule", activity.form(payee,min,max,rail,category,purpose,ask), "Save rule", () -> {
            // The premium check runs again when Save is pressed, ahead of the insert.
            PremiumAccess.require(activity);
            // Position 0 is "Any method" and is stored as an empty rail, which match treats as any
            // method.
            save(activity.ledger, payee.getText().toString(), InboxActivity.paise(min), InboxActivity.paise(max),
                    rail.getSelectedItemPosition() == 0 ? "" : rail.getSelectedItem().toString(), category.getSelectedItem().toString(),
                    purpose.getText().toString(), ask.isChecked());
            activity.toast("Rule saved for future payments");
        });
    }

    private static void openAddRule(InboxActivity activity) {
        if (PremiumAccess.active(activity)) add(activity);
        else MembershipScreens.premium(activity);
    }

    public static void show(InboxActivity activity) {
        LinearLayout list = activity.form(activity.label("Match a payee, amount range and payment method. Unmatched or overlapping rules ask for review. Individual edits keep your future rules intact.", 14, false));
        list.addView(activity.button("+ Add a smart rule", () -> AdvancedRules.startAddRule(activity)));
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT id,payee,min_paise,max_paise,rail,category,ask FROM advanced_rules ORDER BY payee,id", null)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String label = cursor.getString(1) + " · " + InboxActivity.money(cursor.getLong(2)) + "–" + InboxActivity.money(cursor.getLong(3));
                // Rules flagged ask show "Ask me" in place of their category, and an empty rail
                // shows as "Any method". Tapping a rule opens the removal prompt.
                list.addView(activity.button(label + "\n" + (cursor.getInt(6) == 1 ? "Ask me" : cursor.getString(5)) + " · " + (cursor.getString(4).isEmpty() ? "Any method" : cursor.getString(4)),
                        () -> AdvancedRules.confirmRemove(activity, id)));
            }
        }
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Smart rules");
        dialog.setView(activity.scroll(list)).setPositiveButton("Done", null).show();
    }

    private static void deleteRule(InboxActivity activity, long id, DialogInterface ignored, int ignoredWhich) {
        activity.ledger.getWritableDatabase().delete("advanced_rules", "id=?", new String[]{Long.toString(id)});
        // After the delete, the list is rebuilt from the table, so the removed rule no longer
        // appears.
        AdvancedRules.show(activity);
    }

    private static void showRemoveDialog(InboxActivity activity, long id) {
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Remove this rule?");
        dialog.setMessage("Existing payments keep their categories.");
        dialog.setPositiveButton("Remove", (clicked, ignored) -> AdvancedRules.removeRule(activity, id, clicked, ignored));
        dialog.setNegativeButton("Keep", null);
        dialog.show();
    }

    /**
     * The defaults make a fresh Match ask for review, with empty category and purpose, until a
     * single fitting rule fills it.
     */
    static final class Match { String category = "", purpose = ""; boolean ask = true; }
}
