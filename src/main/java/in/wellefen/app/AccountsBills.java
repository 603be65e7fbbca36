/*
 * Builds the accounts and bills dialogs over the ledger database, along with the forms that add
 * rows to them. Each list dialog queries its table, adds one label per row plus action buttons,
 * and shows the result in a scrolling SpendDialog. The add forms hand their fields to save methods
 * through validDialog. Those methods throw IllegalArgumentException on a blank name, parse the
 * text and insert one row. Amounts are kept as whole paise and dates as the value
 * InboxActivity.dayStart gives for the entered day.
 */
package in.wellefen.app;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class AccountsBills {
    public AccountsBills() {}

    public static void markBillPaid(InboxActivity activity, long id) {
        payBill(activity, id);
    }

    public static void accounts(InboxActivity activity) {
        LinearLayout list = activity.form(activity.label("Balances are dated snapshots, not a live bank connection.", 13, false));
        // The balance column holds paise and as_of holds epoch milliseconds, which is turned back
        // into a date in the device's time zone for display.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT name,balance,as_of,type FROM accounts ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                list.addView(activity.label(cursor.getString(0) + " · " + cursor.getString(3) + "\n" + InboxActivity.money(cursor.getLong(1)) + " · " +
                        Instant.ofEpochMilli(cursor.getLong(2)).atZone(ZoneId.systemDefault()).toLocalDate(), 15, true));
            }
        }
        // The add button comes after the rows. A newly saved account does not show here until the
        // dialog is opened again.
        list.addView(activity.button("Record account balance", () -> addAccount(activity)));
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Accounts and cards");
        dialog.setView(activity.scroll(list)).setPositiveButton("Close", null).show();
    }

    private static void insertAccount(EditText label, EditText balance, InboxActivity activity, EditText asOfField, Spinner typeSelector) {
        // Validation runs before parsing or writing, so a blank label leaves the table unchanged.
        if (label.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Enter an account label");
        // Commas are dropped and the point moved two places: "1,234.5" becomes 1234.5 and then
        // 123450 paise. longValueExact throws on a third decimal such as "12.345". The BigDecimal
        // constructor throws on non-numeric text.
        long paise = new BigDecimal(balance.getText().toString().trim().replace(",", "")).movePointRight(2).longValueExact();
        // OR REPLACE turns a unique-key conflict into a replacement of the old row instead of an
        // error. The date must be ISO YYYY-MM-DD or LocalDate.parse throws before the write.
        activity.ledger.getWritableDatabase().execSQL("INSERT OR REPLACE INTO accounts(name,balance,as_of,type) VALUES(?,?,?,?)",
                new Object[]{label.getText().toString().trim(), paise, InboxActivity.dayStart(LocalDate.parse(asOfField.getText().toString().trim())),
                        typeSelector.getSelectedItem().toString()});
    }

    public static void saveAccount(EditText label, EditText balance, InboxActivity activity, EditText asOfField, Spinner typeSelector) {
        insertAccount(label, balance, activity, asOfField, typeSelector);
    }

    public static void addAccount(InboxActivity activity) {
        showAddAccount(activity);
    }

    private static void showAddAccount(InboxActivity activity) {
        EditText name = activity.input("Bank/card label", "");
        EditText balance = activity.input("Balance / card outstanding (₹)", "");
        EditText asOfField = activity.input("As of YYYY-MM-DD", LocalDate.now().toString());
        Spinner type = activity.choices(new String[]{"Bank balance","Card outstanding"}, "Bank balance");
        activity.validDialog("Account snapshot", activity.form(name, type, balance, asOfField), "Save",
                () -> saveAccount(name, balance, activity, asOfField, type));
    }

    public static void bills(InboxActivity activity) {
        LinearLayout list = activity.form(activity.label("Reminders depend on Android notification access and background scheduling.", 13, false));
        // The LEFT JOIN keeps bills that have no link, and COALESCE gives them payment id 0. A
        // bill with several links appears once per link.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT b.id,b.title,b.due,b.paise,b.paid,COALESCE(l.payment_id,0) FROM bills b " +
                "LEFT JOIN bill_links l ON l.bill_id=b.id ORDER BY b.due", null)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                boolean paid = cursor.getInt(4) == 1;
                list.addView(activity.label(cursor.getString(1) + " · " + InboxActivity.money(cursor.getLong(3)) + "\n" +
                        Instant.ofEpochMilli(cursor.getLong(2)).atZone(ZoneId.systemDefault()).toLocalDate() + (paid ? " · Paid" : ""), 15, true));
                // Zero is the no-link marker from the COALESCE, so only linked bills get the view
                // button.
                long paymentId = cursor.getLong(5);
                // id and paymentId are per-row locals, so each button's lambda keeps its own row's
                // values.
                if (paymentId != 0L) list.addView(activity.button("View matched payment", () -> openBillPayment(activity, paymentId)));
                if (!paid) {
                    list.addView(activity.button("Match to a payee", () -> linkBillPayment(activity, id)));
                    list.addView(activity.button("Mark paid", () -> markBillPaid(activity, id)));
                }
            }
        }
        list.addView(activity.button("Add bill reminder", () -> addBill(activity)));
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Bills and reminders");
        dialog.setView(activity.scroll(list)).setPositiveButton("Close", null).show();
    }

    private static void openBillPayment(InboxActivity activity, long id) {
        activity.openPayment(id);
    }

    private static void linkBillPayment(InboxActivity activity, long id) {
        FeatureScreens.linkBill(activity, id);
    }

    private static void payBill(InboxActivity activity, long id) {
        // Only the paid flag changes. A bills list already on screen is not redrawn.
        activity.ledger.getWritableDatabase().execSQL("UPDATE bills SET paid=1 WHERE id=?", new Object[]{id});
    }

    private static void insertBill(EditText title, InboxActivity activity, EditText dueField, EditText amount) {
        if (title.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Enter a bill name");
        // New bills start with paid and notified both 0. Amount parsing is left to
        // InboxActivity.paise.
        activity.ledger.getWritableDatabase().execSQL("INSERT INTO bills(title,due,paise,paid,notified) VALUES(?,?,?,0,0)",
                new Object[]{title.getText().toString().trim(), InboxActivity.dayStart(LocalDate.parse(dueField.getText().toString().trim())), InboxActivity.paise(amount)});
        // Scheduling runs after the insert, so the new row is already in the table.
        BillReminderJob.schedule(activity);
        // Runtime notification permission exists only from API 33, so older versions skip the
        // check. The request is made only when the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 140);
    }

    public static void saveBill(EditText title, InboxActivity activity, EditText dueField, EditText amount) {
        insertBill(title, activity, dueField, amount);
    }

    public static void addBill(InboxActivity activity) {
        showAddBill(activity);
    }

    private static void showAddBill(InboxActivity activity) {
        EditText title = activity.input("Bill name", "");
        EditText amount = activity.input("Amount (₹)", "");
        // The due date defaults to one week from today, in the ISO form insertBill parses.
        EditText dueField = activity.input("Due YYYY-MM-DD", LocalDate.now().plusDays(7).toString());
        activity.validDialog("Bill reminder", activity.form(title, amount, dueField), "Save",
                () -> saveBill(title, activity, dueField, amount));
    }

}
