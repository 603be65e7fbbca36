/*
 * Builds the planning-and-reports dialogs and the per-payment tools dialog, together with the
 * static handlers that take the same widgets those dialogs create. Each screen method assembles
 * views through InboxActivity helpers (form, label, input, choices, validDialog) and passes them
 * to a listener object. The matching handler reads the widgets, writes to the ledger database or
 * to SharedPreferences, and often redraws the activity. Recurring payments run from
 * Commitments.detect suggestions, through a confirm dialog, into Commitments.confirm and refresh.
 * Household shares are stored against a payment's split root and capped by what is left of it.
 */
package in.wellefen.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.List;

/** Planning and reports: recurring payments, expense reports, spending notifications and payment tools. */
final class FeatureScreens {
    private FeatureScreens() {}

    public static void menu(InboxActivity activity) {
        // The item positions in this list match the which values that menuAction branches on; the
        // widget is offered through the neutral button, not as a list item.
        new SpendDialog(activity, true).setTitle("Planning and reports")
                .setItems(new String[]{"Recurring payments", "Expense report", "Spending notifications", "Weekly summary"}, new InboxMenuClickListener(activity, 1))
                .setNeutralButton("Add home screen widget", new InboxMenuClickListener(activity, 0))
                .setNegativeButton("Close", null).show();
    }

    public static void menuAction(InboxActivity activity, DialogInterface dialog, int which) {
        // Positions 0, 1 and 2 open recurring, report and alerts; every other value, including 3
        // for Weekly summary, falls through to weekly.
        if (which == 0) recurring(activity); else if (which == 1) report(activity); else if (which == 2) alerts(activity); else weekly(activity);
    }

    public static void addWidget(InboxActivity activity, DialogInterface dialog, int which) {
        SpendingWidget.pin(activity);
    }

    /** Recurring payments that Commitments.detect finds, less the ones already confirmed. */
    public static List<Commitments.Candidate> suggestions(InboxActivity activity) {
        // Keys take the form payee|rail|member so they can be compared with the keys
        // isAlreadyConfirmed builds; duplicate active commitments collapse into one entry.
        HashSet<String> confirmed = new HashSet<>();
        // Only active rows count, so a stopped commitment can be suggested again if detect still
        // finds its pattern.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT payee,rail,member FROM commitments WHERE active=1", null)) {
            while (cursor.moveToNext()) confirmed.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        }
        // Detection runs over every row the activity supplies, judged against today's date.
        List<Commitments.Candidate> candidates = Commitments.detect(activity.rows(), LocalDate.now());
        candidates.removeIf(new PredicateFilter(1, confirmed));
        return candidates;
    }

    /** Same key as the duplicate check of Commitments.confirm. */
    public static boolean isAlreadyConfirmed(HashSet<String> confirmed, Commitments.Candidate candidate) {
        // The candidate's payee passes through Ledger.normalize while the set holds payee as
        // stored, so a match needs the stored payee to already be in normalized form; rail and
        // owner are compared as they are.
        return confirmed.contains(Ledger.normalize(candidate.row.payee) + "|" + candidate.row.rail + "|" + candidate.row.owner());
    }

    public static void recurring(InboxActivity activity) {
        LinearLayout list = activity.form(activity.label("Suggestions come from three monthly payments to one payee on a similar day and amount.", 13, false));
        for (Commitments.Candidate candidate : suggestions(activity)) {
            list.addView(activity.label(candidate.row.payee + " · " + InboxActivity.money(candidate.paise) + "\n" + candidate.last, 15, true));
            // Each suggestion gets its own button bound to that candidate object.
            list.addView(activity.button("Confirm as monthly bill", new InboxCallbackRunnable(0, activity, candidate)));
        }
        // The column order is id, payee, paise, day, which the getLong(0), getString(1),
        // getLong(2) and getInt(3) reads below rely on.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT id,payee,paise,day FROM commitments WHERE active=1 ORDER BY payee", null)) {
            while (cursor.moveToNext()) {
                list.addView(activity.label(cursor.getString(1) + " · " + InboxActivity.money(cursor.getLong(2)) + "\n" + Words.t(activity, "Confirmed · due day") + " " + cursor.getInt(3), 15, true));
                // The Stop button carries the commitment's row id, the id that
                // confirmStopCommitment and stopCommitment take.
                list.addView(activity.button("Stop", new IdRunnable(activity, cursor.getLong(0), 3)));
            }
        }
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Recurring payments");
        dialog.setView(activity.scroll(list)).setPositiveButton("Close", null).show();
    }

    public static void showCommitmentDialog(InboxActivity activity, Commitments.Candidate candidate) {
        // Amount starts from the detected paise shown as plain rupees, and day from the last
        // detected payment's day of month, so confirming without edits keeps the detected values.
        EditText amount = activity.input("Amount (₹)", InboxActivity.plain(candidate.paise));
        EditText day = activity.input("Due day of the month (1-31)", String.valueOf(candidate.last.getDayOfMonth()));
        activity.validDialog("Confirm recurring payment", activity.form(activity.rawLabel(candidate.row.payee, 17, true), amount, day), "Confirm",
                new EditAction(amount, activity, candidate, day));
    }

    /** A confirmed commitment gets its bills at once. */
    public static void confirmCommitment(EditText amount, InboxActivity activity, Commitments.Candidate candidate, EditText day) {
        // Integer.parseInt throws NumberFormatException on blank or non-numeric day text, and this
        // method does no 1–31 range check.
        Commitments.confirm(activity.ledger, candidate, InboxActivity.paise(amount), Integer.parseInt(day.getText().toString().trim()));
        // Refreshing with today's date right after confirming is what creates the bills at once;
        // render then redraws the screen with them.
        Commitments.refresh(activity.ledger, LocalDate.now());
        activity.render();
    }

    public static void confirmStopCommitment(InboxActivity activity, long id) {
        // Only the positive Stop button acts; Cancel just closes the dialog.
        new SpendDialog(activity, true).setTitle("Stop this recurring payment?")
                .setMessage("Its future unpaid bills are removed. Paid bills stay.")
                .setNegativeButton("Cancel", null).setPositiveButton("Stop", new RowActionClickListener(activity, id, 1)).show();
    }

    public static void stopCommitment(InboxActivity activity, long id, DialogInterface dialog, int which) {
        Commitments.stop(activity.ledger, id, LocalDate.now());
        activity.render();
    }

    /** The filters start from the last report's, or this month to today. */
    public static void report(InboxActivity activity) {
        // Reusing the stored spec opens a second report with the filters of the previous export.
        ExpenseReport.Spec spec = activity.reportSpec != null ? activity.reportSpec : new ExpenseReport.Spec();
        Spinner mode = activity.choices(new String[]{"All expenses", "Reimbursable", "Tax tagged"}, spec.mode);
        Spinner person = activity.personChoices(activity.memberNames(true).toArray(new String[0]), spec.person);
        EditText project = activity.input("Project (optional)", spec.project);
        // The date fields hold ISO YYYY-MM-DD text from LocalDate.toString, the same form that
        // exportReport parses back.
        EditText from = activity.input("From YYYY-MM-DD", spec.from.toString()), until = activity.input("Until YYYY-MM-DD", spec.until.toString());
        // The format always starts at CSV because it is not part of the saved spec.
        Spinner format = activity.choices(new String[]{"CSV", "PDF"}, "CSV");
        activity.validDialog("Expense report", activity.form(mode, person, project, from, until, format), "Export",
                new SpinnerFormAction(mode, person, project, from, until, activity, format));
    }

    /** IA.handleFile writes the report to the chosen destination. */
    public static void exportReport(Spinner mode, Spinner person, EditText project, EditText from, EditText until, InboxActivity activity, Spinner format) {
        ExpenseReport.Spec spec = new ExpenseReport.Spec();
        // Mode and person keep the spinner labels as text, so the Spec holds the displayed
        // strings.
        spec.mode = mode.getSelectedItem().toString();
        spec.person = person.getSelectedItem().toString();
        spec.project = project.getText().toString().trim();
        // LocalDate.parse accepts only ISO dates and throws DateTimeParseException on anything
        // else, such as 1/3 or an empty field.
        spec.from = LocalDate.parse(from.getText().toString().trim());
        spec.until = LocalDate.parse(until.getText().toString().trim());
        // Equal dates pass and give a one-day report; only an end strictly before the start is
        // refused.
        if (spec.until.isBefore(spec.from)) throw new IllegalArgumentException("End must follow start");
        // The spec is stored before the picker opens, so it is remembered even if the pick is
        // cancelled.
        activity.reportSpec = spec;
        // Position 1 is PDF; position 0 picks the CSV request code, MIME type and suggested file
        // name.
        boolean pdf = format.getSelectedItemPosition() == 1;
        activity.pick(pdf ? InboxActivity.REPORT_PDF : InboxActivity.REPORT_CSV, true, pdf ? "application/pdf" : "text/csv", pdf ? "WelleFen-report.pdf" : "WelleFen-report.csv");
    }

    /** Insights.alerts reads both switches. */
    public static void alerts(InboxActivity activity) {
        // Both switches default to off when the preference was never saved.
        CheckBox budget = activity.check("Budget alerts at 80% and 100%", activity.prefs.getBoolean("budget_alerts", false));
        CheckBox weekly = activity.check("Weekly spending summary", activity.prefs.getBoolean("weekly_summary", false));
        activity.validDialog("Spending notifications", activity.form(activity.label("Worked out on this phone from your recorded payments.", 13, false), budget, weekly), "Save",
                new SharedExpenseTask(activity, budget, weekly, 0)::act);
    }

    public static void saveAlerts(InboxActivity activity, CheckBox budget, CheckBox weekly) {
        activity.prefs.edit().putBoolean("budget_alerts", budget.isChecked()).putBoolean("weekly_summary", weekly.isChecked()).apply();
        // Permission is asked only on API 33 or higher, only when at least one switch is on, and
        // only if it is not yet granted; turning both off leaves a granted permission as it is.
        // 150 is the request code passed back to the activity.
        if (Build.VERSION.SDK_INT >= 33 && (budget.isChecked() || weekly.isChecked()) && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 150);
    }

    /** Last week's net spending, Monday to Sunday, as in the weekly notification. */
    public static void weekly(InboxActivity activity) {
        // previousOrSame lands on this week's Monday (today itself on a Monday), and minusWeeks(1)
        // steps back to last week's Monday. On a Wednesday that is the Monday nine days earlier,
        // and start.plusDays(6) is the Sunday after it.
        LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
        LinearLayout box = activity.form(activity.rawLabel(start + " – " + start.plusDays(6), 14, true),
                activity.label(InboxActivity.money(Insights.weeklyTotal(activity.rows(), LocalDate.now())), 30, true),
                activity.label("Net spending last week", 14, false));
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Weekly summary");
        dialog.setView(activity.scroll(box)).setNeutralButton("Notification settings", new InboxMenuClickListener(activity, 2)).setPositiveButton("Done", null).show();
    }

    public static void payment(InboxActivity activity, PaymentRow row) {
        new SpendDialog(activity, true).setTitle("Payment tools")
                .setItems(new String[]{"Attach receipt photo", "View receipt", "Attach GST invoice file", "Tax tag and GSTIN", "Household shares"}, new ActivityChoiceClickListener(activity, row, 0))
                .setNegativeButton("Close", null).show();
    }

    /** Files picked here are read by IA.handleFile for receiptPayment. */
    public static void paymentAction(InboxActivity activity, PaymentRow row, DialogInterface dialog, int which) {
        if (which == 0 || which == 2) {
            // The payment id is kept on the activity before the picker opens, because the pick
            // result arrives later with no row attached.
            activity.receiptPayment = row.id;
            activity.pick(which == 0 ? InboxActivity.RECEIPT : InboxActivity.GST_FILE, false, which == 0 ? "image/*" : "*/*", null);
        } else if (which == 1) Receipts.show(activity, row.id);
        else if (which == 3) {
            // Index 0 is the tax tag preselected in the spinner and index 1 is the GSTIN text.
            String[] meta = FeatureStore.metadata(activity.ledger, row.id);
            Spinner tax = activity.choices(FeatureStore.TAX, meta[0]);
            EditText gstin = activity.input("GSTIN (optional)", meta[1]);
            activity.validDialog("Tax tag", activity.form(tax, gstin), "Save", new EditAction(activity, row, tax, gstin));
        } else shares(activity, row);
    }

    public static void saveTags(InboxActivity activity, PaymentRow row, Spinner tax, EditText gstin) {
        // The GSTIN is saved exactly as typed, without trimming, while the tax tag is the
        // spinner's label.
        FeatureStore.metadata(activity.ledger, row.id, tax.getSelectedItem().toString(), gstin.getText().toString());
    }

    /** Shares belong to the split root, as Ledger.save checks them. */
    private static void shares(InboxActivity activity, PaymentRow row) {
        List<String> people = activity.memberNames(false);
        // The filter keyed by the row is negated, so removeIf drops the members it rejects and
        // keeps those it accepts; the ones kept become the possible debtors.
        people.removeIf(new PredicateFilter(0, row).negate());
        String[] others = people.toArray(new String[0]);
        // With no one left there is nobody to owe a share, so the dialog is never built.
        if (others.length == 0) { activity.toast("Add household people in Settings first"); return; }
        LinearLayout box = activity.form(activity.label("Record who owes whom for this payment.", 13, false));
        // A one-element array lets the remove buttons, which are made before the dialog exists,
        // reach the dialog that validDialog returns at the end and dismiss it.
        AlertDialog[] holder = new AlertDialog[1];
        // Shares are looked up by the split root from row.family(), so every part of a split
        // payment shows the same shares.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery("SELECT id,debtor,creditor,paise FROM shares WHERE payment_id=? ORDER BY id", new String[]{String.valueOf(row.family())})) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                box.addView(activity.rawLabel(cursor.getString(1) + " → " + cursor.getString(2) + " · " + InboxActivity.money(cursor.getLong(3)), 15, true));
                box.addView(activity.button("Remove share", () -> new SpendDialog(activity, true).setTitle("Remove this share?")
                        .setNegativeButton("Cancel", null).setPositiveButton("Remove", new SmsActionListener(activity, id, holder, 2)).show()));
            }
        }
        // The payer list is the full member list with the payment's owner preselected; the debtor
        // list holds only the filtered people, with the first one preselected.
        Spinner creditor = activity.personChoices(activity.memberNames(false).toArray(new String[0]), row.owner());
        Spinner debtor = activity.personChoices(others, others[0]);
        EditText amount = activity.input("Amount owed (₹)", "");
        box.addView(activity.label("Paid by", 13, true)); box.addView(creditor);
        box.addView(activity.label("Owed by", 13, true)); box.addView(debtor); box.addView(amount);
        // The holder is filled only here, after every remove button exists; the buttons read it
        // only when tapped.
        holder[0] = activity.validDialog("Household shares", box, "Record share", new FormAction(creditor, debtor, amount, activity, row));
    }

    public static void recordShare(Spinner creditor, Spinner debtor, EditText amount, InboxActivity activity, PaymentRow row) {
        // The amount is parsed first, so a bad amount is reported before the person and expense
        // checks.
        long paise = InboxActivity.paise(amount);
        if (creditor.getSelectedItem().equals(debtor.getSelectedItem())) throw new IllegalArgumentException("Choose two different people");
        if (!row.expense()) throw new IllegalArgumentException("Household shares apply to expenses only");
        var db = activity.ledger.getWritableDatabase();
        String family = String.valueOf(row.family());
        // The amount left is the total paise of the root and its split parts minus the shares
        // already on the root. For example, a root of 30000 and a split part of 20000, with 15000
        // already shared, leave 35000: a share of 35000 passes and 35001 is refused.
        try (Cursor left = db.rawQuery("SELECT (SELECT COALESCE(SUM(paise),0) FROM payments WHERE id=? OR split_of=?)-(SELECT COALESCE(SUM(paise),0) FROM shares WHERE payment_id=?)", new String[]{family, family, family})) {
            // A missing result row is treated the same as an amount that is too large.
            if (!left.moveToFirst() || paise > left.getLong(0)) throw new IllegalArgumentException("Shares cannot exceed the payment");
        }
        // The share is keyed to the split root, matching the lookup in shares, not to the row that
        // was tapped.
        db.execSQL("INSERT INTO shares(payment_id,creditor,debtor,paise) VALUES(?,?,?,?)",
                new Object[]{row.family(), creditor.getSelectedItem().toString(), debtor.getSelectedItem().toString(), paise});
    }

    public static void removeShare(InboxActivity activity, long id, AlertDialog[] holder, DialogInterface dialog, int which) {
        activity.ledger.getWritableDatabase().delete("shares", "id=?", new String[]{String.valueOf(id)});
        // holder[0] is the whole Household shares dialog, so after a removal that list closes and
        // must be reopened to show the change.
        holder[0].dismiss();
        activity.toast("Share removed");
    }

    /** Commitments.refresh marks the bill paid once a matching payment to the payee arrives. */
    public static void linkBill(InboxActivity activity, long id) {
        EditText payee = activity.input("Payee as it appears on payments", "");
        Spinner rail = activity.choices(new String[]{"Any payment method", "UPI", "Credit card", "Debit card", "Netbanking", "Bank transfer", "UPI Lite", "Cash"}, "Any payment method");
        activity.validDialog("Match bill to payee", activity.form(payee, rail), "Match", () -> {
            // A blank payee is refused, but the stored payee is the untrimmed field text.
            if (payee.getText().toString().trim().isEmpty()) throw new IllegalArgumentException("Enter the payee");
            // Position 0, Any payment method, is stored as an empty rail; every other choice
            // stores its label.
            Commitments.configureBill(activity.ledger, id, payee.getText().toString(), rail.getSelectedItemPosition() == 0 ? "" : rail.getSelectedItem().toString());
            Commitments.refresh(activity.ledger, LocalDate.now());
        });
    }
}
