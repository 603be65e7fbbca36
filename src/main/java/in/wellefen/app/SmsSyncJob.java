/*
 * Runs the SMS catch-up in the background through JobScheduler, either every fifteen minutes or
 * once shortly after a request. onStartJob starts a worker thread with a fresh stop flag, and
 * onStopJob raises that flag. The catch-up pass hands the flag to SmsSync.catchUp, refreshes
 * insights and notifies the app of ledger changes before reporting completion.
 */
package in.wellefen.app;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

/** Job that catches up on SMS alerts and refreshes insights in the background. */
public final class SmsSyncJob extends JobService {
    private AtomicBoolean stopped;

    /** Runs one catch-up pass for the given job on the calling thread. */
    public static void runCatchUp(SmsSyncJob job, AtomicBoolean stopped, JobParameters parameters) {
        job.runCatchUp(stopped, parameters);
    }

    private void runCatchUp(AtomicBoolean stopped, JobParameters parameters) {
        boolean reschedule;
        try {
            SmsSync.catchUp(getApplicationContext(), stopped::get);
            Insights.refresh(getApplicationContext());
            sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED").setPackage(getPackageName()));
            reschedule = false;
        } catch (RuntimeException ignored) {
            reschedule = true;
        }
        // After a stop, onStopJob has already returned true to have the job rescheduled, so
        // jobFinished is skipped.
        if (!stopped.get()) {
            jobFinished(parameters, reschedule);
        }
    }

    public static void schedule(Context c) {
        if (!CaptureControl.enabled(c)) return;
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        // The periodic job is scheduled only if no job with id 801 is pending, so repeated calls
        // keep the existing schedule; setPersisted keeps it across reboots.
        if (scheduler.getPendingJob(801) == null) {
            scheduler.schedule(new JobInfo.Builder(801, new ComponentName(c, SmsSyncJob.class))
                    .setPeriodic(15 * 60 * 1000L).setPersisted(true).build());
        }
    }

    /** Requests a one-off catch-up run within thirty seconds. */
    public static void scheduleNow(Context c) {
        if (!CaptureControl.enabled(c)) return;
        JobScheduler s = c.getSystemService(JobScheduler.class);
        // While a one-off request is still pending, further calls add nothing.
        if (s.getPendingJob(802) != null) return;
        s.schedule(new JobInfo.Builder(802, new ComponentName(c, SmsSyncJob.class))
                .setMinimumLatency(1000).setOverrideDeadline(30_000).build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler no work is running, so nothing starts unless capture
        // is enabled and SMS read permission is granted.
        if (!CaptureControl.enabled(this) || checkSelfPermission(Manifest.permission.READ_SMS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        stopped = new AtomicBoolean();
        new Thread(new InboxDispatch(this, stopped, params, 2), "sms-catch-up").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // The flag is read into a local once, so the null check and the set act on the same
        // object.
        AtomicBoolean s = stopped;
        if (s != null) s.set(true);
        return true;
    }
}
