/*
 * Keeps the user's SMS capture consent and pause flag in the private "settings" preferences, and
 * undoes capture when asked. Capture counts as enabled only when the stored consent version
 * reaches CONSENT_VERSION and the pause flag is unset. accept, pause and clear write under LOCK
 * using synchronous commits, and pause also cancels the scheduled jobs 801 and 802.
 */
package in.wellefen.app;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

final class CaptureControl {
    /**
     * CloudBackups.restore also takes this lock while it rewrites the ledger, so the ledger clear
     * here and a restore never overlap.
     */
    static final Object LOCK = new Object();
    /**
     * A missing stored version reads as 0, which is below 1, so consent is never assumed; raising
     * this value makes every older saved consent fail consented.
     */
    static final int CONSENT_VERSION = 1;

    public CaptureControl() {}

    public static boolean consented(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("sms_consent_version", 0) >= CONSENT_VERSION;
    }

    public static boolean enabled(Context context) {
        return consented(context) && !context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("sms_capture_paused", false);
    }

    public static void accept(Context context) {
        synchronized (LOCK) {
            // commit rather than apply, so a failed write throws instead of quietly leaving
            // capture off; accepting also clears any earlier pause.
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putInt("sms_consent_version", CONSENT_VERSION)
                    .putLong("sms_consent_at", System.currentTimeMillis())
                    .putBoolean("sms_capture_paused", false)
                    .commit()) {
                throw new IllegalStateException("Could not save SMS consent. Retry to enable capture.");
            }
        }
    }

    public static void pause(Context context) {
        synchronized (LOCK) {
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("sms_capture_paused", true).commit()) {
                throw new IllegalStateException("Could not pause SMS capture. Retry.");
            }
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(801);
        scheduler.cancel(802);
    }

    public static void clear(Context context) {
        // Pausing first cancels the scheduled jobs before the ledger and scan state are wiped, and
        // its commit failure aborts the clear before anything is removed.
        pause(context);
        synchronized (LOCK) {
            try (Ledger ledger = new Ledger(context)) { ledger.clear(); }
            SharedPreferences.Editor e =
                    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            for (String key : new String[]{
                    "unknown_sms_headers", "unrecognised_sms_headers", "sms_id_v20",
                    "sms_completed_v20", "sms_full_scan", "sync_v14",
                    "last_alert_received", "scan_result", "manual_scan_result",
                    "scan_progress", "scan_progress_at", "scan_newest_sms",
                    "scan_added", "scan_saved", "scan_checked", "scan_total",
                    "scan_unsupported", "scan_unrecognised", "scan_errors",
                    "pending_scan_from", "pending_scan_to"}) e.remove(key);
            e.putBoolean("scan_running", false).commit();
        }
    }
}
