/*
 * Keeps a queue of SMS alerts that could not be recorded automatically and lets the user work
 * through it. Rows in sms_review are keyed by the message id plus a hash of its body, and status
 * goes from 0 (pending) to 1 when dismissed or 2 once recorded. show lists pending rows, open
 * re-reads the message from the SMS provider and checks its hash against the row, and edit
 * collects the payment details and passes them to the ledger. Every status change goes through
 * status, which also broadcasts a ledger change to this app.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

final class SmsReview {
    /**
     * The composite key lets the same provider id appear twice if its body differs, so a reused id
     * does not collide with an older queued alert.
     */
    public static void create(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS sms_review (" +
                "sms_id INTEGER NOT NULL,body_hash TEXT NOT NULL,sender TEXT NOT NULL," +
                "received INTEGER NOT NULL,reason TEXT NOT NULL,status INTEGER NOT NULL DEFAULT 0," +
                "PRIMARY KEY(sms_id,body_hash))");
    }

    /**
     * When the same message is queued again, only the reason is refreshed and status is left
     * alone, so an alert already dismissed or recorded stays out of the pending list.
     */
    public static void queue(Ledger ledger, long id, String sender, String body, long received, String reason) {
        ledger.getWritableDatabase().execSQL("INSERT INTO sms_review(sms_id,body_hash,sender,received,reason) VALUES(?,?,?,?,?) ON CONFLICT(sms_id,body_hash) DO UPDATE SET reason=excluded.reason",
                new Object[]{id, Ledger.hash(body), sender == null ? "Unknown sender" : sender, received, reason});
    }

    /**
     * Deletes the row outright instead of setting a status, matching the same id and body-hash
     * pair that queue wrote.
     */
    public static void resolved(Ledger ledger, long id, String body) {
        ledger.getWritableDatabase().delete("sms_review", "sms_id=? AND body_hash=?",
                new String[]{Long.toString(id), Ledger.hash(body)});
    }

    public static int count(Ledger ledger) {
        try (Cursor c = ledger.getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM sms_review WHERE status=0", null)) {
            // COUNT(*) always returns exactly one row, so moveToFirst always finds a row to read.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public static void show(InboxActivity a) {
        // The one-element array lets each row's click handler reach the dialog, which is created
        // only after the loop has filled the layout.
        AlertDialog[] host = new AlertDialog[1];
        LinearLayout layout = a.form(a.label("""
                These alerts need your review before they can be recorded. Open one to check the original message and enter its details.""", 14, false));
        try (Cursor c = a.ledger.getReadableDatabase()
                .rawQuery("SELECT sms_id,body_hash,sender,received,reason FROM sms_review WHERE status=0 ORDER BY received DESC LIMIT 100", null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String bodyHash = c.getString(1);
                layout.addView(a.button(c.getString(2) + " · "
                                + DateFormat.getDateTimeInstance().format(new Date(c.getLong(3))), () -> {
                    if (host[0] != null) {
                        host[0].dismiss();
                    }
                    open(a, id, bodyHash);
                }));
                layout.addView(a.label(c.getString(4), 13, false));
            }
        }
        // A separate count query decides whether to show the empty message, rather than whether
        // the loop added any rows.
        if (count(a.ledger) == 0) {
            layout.addView(a.label("No alerts awaiting review.", 14, false));
        }
        host[0] = new SpendDialog(a)
                .setTitle("Review bank alerts")
                .setView(a.scroll(layout)).setPositiveButton("Done", null).show();
    }

    private static void open(InboxActivity a, long id, String bodyHash) {
        try (Cursor c = a.getContentResolver().query(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id),
                new String[]{"body", "address", "date", "date_sent"}, null, null, null)) {
            // The hash check rejects a message whose id now points at different text and treats it
            // like a deleted one; dismissing still marks the queued row by its stored hash.
            if (c == null || !c.moveToFirst() || c.isNull(0)
                    || !Ledger.hash(c.getString(0)).equals(bodyHash)) {
                new SpendDialog(a)
                        .setTitle("Original SMS unavailable")
                        .setMessage("The message may have been deleted or SMS access may have changed.")
                        .setPositiveButton("Dismiss alert", (d, x) -> status(a, id, bodyHash, 1))
                        .setNegativeButton("Close", null).show();
                return;
            }
            String body = c.getString(0);
            String sender = c.getString(1);
            // date_sent is used when it is positive; otherwise the date column is used.
            long received = c.getLong(3) > 0 ? c.getLong(3) : c.getLong(2);
            new SpendDialog(a)
                    .setTitle("Original SMS")
                    .setMessage(sender + "\n\n" + body)
                    .setPositiveButton("Record manually", (d, x) -> edit(a, id, bodyHash, body, received))
                    .setNeutralButton("Not a payment", (d, x) -> status(a, id, bodyHash, 1))
                    .setNegativeButton("Close", null).show();
        } catch (SecurityException ignored) {
            a.toast("Enable SMS access to open the original alert.");
        }
    }

    private static void edit(InboxActivity a, long id, String bodyHash, String body, long received) {
        Long guessed = AlertParser.firstSpendAmount(AlertParser.normalizeMessage(body));
        // The parsed amount is in hundredths, so 12345 is shown as "123.45"; if nothing was found,
        // the field starts empty.
        EditText amount = a.input("Amount (₹)", guessed == null ? "" : BigDecimal.valueOf(guessed, 2).toPlainString());
        EditText payee = a.input("Payee or sender", "");
        LocalDate parsed = AlertParser.alertDate(body);
        // A date found in the alert text is preferred; otherwise the message timestamp is
        // converted to a local date.
        EditText day = a.input("Date YYYY-MM-DD", (parsed == null
                ? Instant.ofEpochMilli(received).atZone(ZoneId.systemDefault()).toLocalDate() : parsed).toString());
        Spinner direction = a.choices(new String[]{"Expense", "Income", "Refund", "Transfer", "Card repayment"},
                "Expense");
        Spinner method = a.choices(new String[]{"UPI", "Bank transfer", "Netbanking", "Credit card",
                "Debit card", "Card", "Payment"}, "Payment");
        a.validDialog("Record reviewed SMS", a.form(a.label("Amount (₹)", 13, true), amount,
                a.label("Payee or sender", 13, true), payee,
                a.label("Date", 13, true), day,
                a.label("Direction", 13, true), direction,
                a.label("Payment method", 13, true), method), "Save", () -> {
            // Commas are stripped and the value is scaled to hundredths: "1,234.5" becomes 123450,
            // while "1.234" throws because longValueExact rejects the leftover fraction.
            long value = new BigDecimal(amount.getText().toString().replace(",", "").trim())
                    .movePointRight(2).longValueExact();
            if (value <= 0) throw new IllegalArgumentException("Enter an amount greater than zero");
            // The date must be in ISO YYYY-MM-DD form; it becomes the start of that day in the
            // device's time zone.
            long occurred = LocalDate.parse(day.getText().toString().trim())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            a.ledger.recordReviewedSms(body, received, value, occurred,
                    payee.getText().toString().trim(), direction.getSelectedItem().toString(),
                    method.getSelectedItem().toString());
            // The row is marked recorded only after recordReviewedSms returns, so an exception
            // there leaves it pending.
            status(a, id, bodyHash, 2);
            a.toast("Reviewed payment saved");
        });
    }

    public static void markNotPayment(InboxActivity activity, long id, String bodyHash) {
        status(activity, id, bodyHash, 1);
    }

    public static void startEdit(InboxActivity activity, long id, String bodyHash, String body, long received) {
        edit(activity, id, bodyHash, body, received);
    }

    public static void ignore(InboxActivity activity, long id, String bodyHash) {
        status(activity, id, bodyHash, 1);
    }

    /**
     * Updates only rows matching both id and hash; if none match, nothing changes but the
     * broadcast is still sent.
     */
    private static void status(InboxActivity a, long id, String bodyHash, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        a.ledger.getWritableDatabase().update("sms_review", values,
                "sms_id=? AND body_hash=?", new String[]{Long.toString(id), bodyHash});
        a.sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED").setPackage(a.getPackageName()));
    }
}
