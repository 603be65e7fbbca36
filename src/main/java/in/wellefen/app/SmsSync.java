package in.wellefen.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * Reads the SMS inbox into the ledger: a manual scan of a chosen date range, and catch-up of the
 * messages after the last one read (sms_id_v20) since sms_capture_from. Each message is captured
 * under CaptureControl.LOCK, like live capture in PaymentReceiver.
 */
final class SmsSync {
    private SmsSync() {}

    /** Scans every inbox message received in [from, to), reporting progress while it runs. */
    public static void sync(Context context, long from, long to) {
        pass(context, from, to, 0, true, new FalseSupplier());
    }

    public static void catchUp(Context context) {
        catchUp(context, new FalseSupplier());
    }

    /** Reads the messages newer than sms_id_v20 and notifies how many new payments it found. */
    public static void catchUp(Context context, BooleanSupplier stop) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        pass(context, prefs.getLong("sms_capture_from", 0), Long.MAX_VALUE, prefs.getLong("sms_id_v20", 0), false, stop);
    }

    /**
     * Texts starting "SMS sync unavailable" stay in the status line until a later sync succeeds.
     */
    public static String failureMessage(Exception e) {
        if (e instanceof SecurityException) return "SMS sync unavailable · Allow SMS access in Android settings";
        if (e instanceof UnsupportedOperationException) return "SMS sync unavailable · " + e.getMessage();
        return "SMS sync failed · " + (e.getMessage() == null ? "Please retry" : e.getMessage());
    }

    /**
     * A service sender outside the issuer and approved lists with a financial-looking text is
     * listed for review under Sender labels; an approved sender leaves that list.
     */
    public static void noteUnknownSender(Context context, String sender, String body) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Set<String> seen = new TreeSet<>(prefs.getStringSet("unknown_sms_headers", Collections.emptySet()));
        boolean changed = PaymentReceiver.accepted(context, sender) ? seen.remove(PaymentReceiver.header(sender))
                : PaymentReceiver.isServiceSender(sender) && !sender.toUpperCase(Locale.ROOT).matches(".*-[PG]$")
                && AlertParser.isPotentialFinancial(body) && seen.add(PaymentReceiver.header(sender));
        if (changed) prefs.edit().putStringSet("unknown_sms_headers", seen).apply();
    }

    /**
     * Messages are read in _id order. sms_id_v20 advances past each message read before the first
     * failure, so a failed message is read again by the next catch-up. A stopped pass keeps its
     * position but records no completed sync. sms_full_scan records that the whole range since
     * sms_capture_from has been read once.
     */
    private static void pass(Context context, long from, long to, long afterId, boolean manual, BooleanSupplier stop) {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int total = 0, checked = 0, saved = 0, added = 0, errors = 0, unsupported = 0, unrecognised = 0;
        long newest = prefs.getLong("scan_newest_sms", 0), lastId = afterId;
        Set<String> formats = new TreeSet<>(prefs.getStringSet("unrecognised_sms_headers", Collections.emptySet()));
        try (Cursor sms = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"_id", "address", "body", "date", "date_sent"}, "date>=? AND date<? AND _id>?",
                new String[]{Long.toString(from), Long.toString(to), Long.toString(afterId)}, "_id");
             Ledger ledger = new Ledger(context)) {
            if (sms == null) throw new UnsupportedOperationException("This device has no SMS inbox");
            total = sms.getCount();
            if (manual) prefs.edit().putBoolean("scan_running", true).putInt("scan_total", total).apply();
            while (!stop.getAsBoolean() && sms.moveToNext()) {
                long id = sms.getLong(0);
                String sender = sms.getString(1), body = sms.getString(2);
                // The send time is used when positive, as in the ledger's SMS fingerprint.
                long time = sms.getLong(4) > 0 ? sms.getLong(4) : sms.getLong(3);
                newest = Math.max(newest, sms.getLong(3));
                checked++;
                if (body != null) synchronized (CaptureControl.LOCK) {
                    if (!CaptureControl.enabled(context)) throw new IllegalStateException("SMS capture is paused");
                    try {
                        noteUnknownSender(context, sender, body);
                        if (ledger.captureSms(body, time, sender)) {
                            saved++;
                            if (ledger.capturedNew) added++;
                            SmsReview.resolved(ledger, id, body);
                        } else if (AlertParser.isPotentialFinancial(body)) {
                            // An unparsed alert from a known bank waits in the review queue; other
                            // senders of money texts are only counted.
                            if (PaymentReceiver.accepted(context, sender)) {
                                unrecognised++;
                                formats.add(PaymentReceiver.header(sender));
                                SmsReview.queue(ledger, id, sender, body, time, "The payment details of this alert could not be read.");
                            } else unsupported++;
                        }
                    } catch (RuntimeException e) {
                        errors++;
                    }
                }
                if (errors == 0) lastId = id;
                if (manual && (checked % 50 == 0 || checked == total)) {
                    String progress = Words.t(context, "Scanning SMS…") + " " + checked + " / " + total;
                    prefs.edit().putString("scan_progress", progress).putLong("scan_progress_at", System.currentTimeMillis())
                            .putInt("scan_checked", checked).putInt("scan_saved", saved).apply();
                    context.sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED").setPackage(context.getPackageName())
                            .putExtra("scan_progress", progress));
                }
            }
        } finally {
            if (manual) prefs.edit().putBoolean("scan_running", false).apply();
        }
        long now = System.currentTimeMillis();
        // A manual scan from sms_capture_from up to now has read all that catch-up would read.
        boolean whole = !manual || from <= prefs.getLong("sms_capture_from", 0) && to > now;
        SharedPreferences.Editor edit = prefs.edit();
        if (whole) edit.putLong("sms_id_v20", lastId);
        if (stop.getAsBoolean()) {
            edit.apply();
            return;
        }
        String result = Words.t(context, manual ? "SMS scan" : "SMS catch-up") + " · " + checked + " " + Words.t(context, "messages checked")
                + " · " + saved + " " + Words.t(context, "payments saved") + (added < saved ? " (" + added + " " + Words.t(context, "new") + ")" : "")
                + (unrecognised > 0 ? " · " + unrecognised + " " + Words.t(context, "bank alerts await review") : "")
                + (unsupported > 0 ? " · " + unsupported + " " + Words.t(context, "money texts from unsupported senders") : "")
                + (errors > 0 ? " · " + errors + " " + Words.t(context, "messages failed") : "");
        if (manual) edit.putString("manual_scan_result", result);
        if (whole) edit.putLong("sms_completed_v20", now).putBoolean("sms_full_scan", afterId == 0 || prefs.getBoolean("sms_full_scan", false));
        edit.putString("scan_result", result).putLong("sync_v14", now).putLong("scan_newest_sms", newest)
                .putInt("scan_checked", checked).putInt("scan_saved", saved).putInt("scan_total", total)
                .putInt("scan_errors", errors).putInt("scan_unsupported", unsupported).putInt("scan_unrecognised", unrecognised)
                .putStringSet("unrecognised_sms_headers", formats).apply();
        if (!manual) TransactionAlerts.catchUp(context, added);
        if (saved > 0) CloudBackupJob.changed(context);
        if (saved > 0 || unrecognised > 0)
            context.sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED").setPackage(context.getPackageName()));
    }
}
