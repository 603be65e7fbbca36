/*
 * Runs automatic cloud backups through JobScheduler, using a persisted daily job (9261) and a
 * one-shot job (9262) queued five minutes after a change. Both jobs need an unmetered network when
 * "wifi_only" is on or unset, and any network otherwise. onStartJob hands each run to a single
 * background thread. The stopped set, keyed by job id, lets onStopJob mark one job so that its
 * worker skips the backup and does not call jobFinished.
 */
package in.wellefen.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudBackupJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // The ids of the jobs that onStopJob stopped, so the daily and the change job keep their own state.
    private final java.util.Set<Integer> stopped = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void schedule(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("cloud", MODE_PRIVATE);
        // Turning automatic backup off or signing out cancels both jobs instead of scheduling.
        if (!preferences.getBoolean("automatic", false) || !AuthSession.signedIn(context)) {
            cancel(context); return;
        }
        JobInfo job = new JobInfo.Builder(9261, new ComponentName(context, CloudBackupJob.class))
                .setRequiredNetworkType(preferences.getBoolean("wifi_only", true)
                        ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).setPeriodic(24L * 60 * 60 * 1000, 2L * 60 * 60 * 1000).build();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo existing = scheduler.getPendingJob(9261);
        // Rescheduling resets a periodic job's timing, so the daily job (24 h period, 2 h flex) is
        // replaced only when it is absent or when the Wi-Fi setting changed its network type.
        if (existing == null || existing.getNetworkType() != job.getNetworkType())
            scheduler.schedule(job);
    }

    public static void changed(Context context) {
        if (!context.getSharedPreferences("cloud", MODE_PRIVATE).getBoolean("automatic", false))
            return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A pending change job absorbs later changes, so a burst of edits produces one upload once
        // the first 300,000 ms delay has passed.
        if (scheduler.getPendingJob(9262) != null) return;
        JobInfo job = new JobInfo.Builder(9262, new ComponentName(context, CloudBackupJob.class))
                .setRequiredNetworkType(context.getSharedPreferences("cloud", MODE_PRIVATE)
                        .getBoolean("wifi_only", true)
                        ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(5 * 60 * 1000).build();
        scheduler.schedule(job);
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(9261); scheduler.cancel(9262);
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Clears a stop mark left by an earlier run with the same id so this run is not skipped.
        stopped.remove(params.getJobId());
        worker.execute(new InboxCallbackRunnable(5, this, params));
        // true tells the scheduler the work continues on the worker thread until jobFinished is
        // called.
        return true;
    }
    // Entry point used by the worker task.
    public static void runBackup(CloudBackupJob job, JobParameters params) {
        job.backupInBackground(params);
    }
    private void backupInBackground(JobParameters params) {
        boolean needsRetry = false;
        try {
            if (!stopped.contains(params.getJobId()) && getSharedPreferences("cloud", MODE_PRIVATE).getBoolean("automatic", false))
                CloudBackups.backup(this, false);
        } catch (Exception ignored) {
            getSharedPreferences("cloud", MODE_PRIVATE).edit()
                    .putString("backup_error",
                            "Backup needs attention. Open Account and backup to retry")
                    .apply();
            // Retry only while premium is active.
            needsRetry = PremiumAccess.active(this);
        }
        // Once onStopJob has run, the scheduler has already ended this job, so jobFinished is
        // skipped.
        if (!stopped.contains(params.getJobId())) jobFinished(params, needsRetry);
    }
    /**
     * Returning true asks the scheduler to reschedule the stopped job.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped.add(params.getJobId()); return true; }
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
