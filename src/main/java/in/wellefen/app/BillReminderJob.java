/*
 * Runs a periodic background job that refreshes Insights and posts one notification per unpaid
 * bill due before the start of the day three days ahead, marking each bill notified so it is
 * posted once. onStartJob hands the work to a worker thread and startJob reports completion
 * through jobFinished. Notifications are tagged "bill-" plus the bill id, which is how dismissPaid
 * later matches them to rows and cancels those for bills that are paid or deleted.
 */
package in.wellefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.time.ZoneId;

public final class BillReminderJob extends JobService {
    public static void dispatch(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returning here leaves bills with notified=0, so a later run picks them up once
        // notifications are allowed.
        if (!manager.areNotificationsEnabled()) return;
        manager.createNotificationChannel(new NotificationChannel("bills", "Bill reminders", NotificationManager.IMPORTANCE_DEFAULT));
        // There is no lower bound, so overdue bills are included: a run on the 10th selects unpaid
        // bills due before midnight starting the 13th in the device's zone.
        long threshold = LocalDate.now().plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Ledger ledger = new Ledger(context);
             Cursor cursor = ledger.getReadableDatabase().rawQuery("SELECT id FROM bills WHERE paid=0 AND notified=0 AND due<?", new String[]{Long.toString(threshold)})) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Using the bill id as the request code gives each bill its own PendingIntent, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent open = PendingIntent.getActivity(context, (int) id, new Intent(context, InboxActivity.class).setData(Uri.parse("wellefen://bill/" + id)).putExtra("destination", "Bills"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                manager.notify("bill-" + id, 0, new Notification.Builder(context, "bills").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Pocketbook · bill due").setContentText("Open your ledger to review an upcoming or overdue bill.").setContentIntent(open).setAutoCancel(true).build());
                // The flag is set after posting, so a bill is notified once rather than on every
                // six-hourly run.
                ledger.getWritableDatabase().execSQL("UPDATE bills SET notified=1 WHERE id=?", new Object[]{id});
            }
        } catch (SecurityException ignored) {
            // Skip this run; bills not yet notified are picked up by the next one.
        }
    }

    /**
     * Only notifications in the bills channel are examined; the id comes from a "bill-" tag,
     * otherwise from the notification id, and an unparsable tag is skipped.
     */
    public static void dismissPaid(Context context, Ledger ledger) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (!"bills".equals(active.getNotification().getChannelId())) continue;
            String tag = active.getTag();
            long id;
            try {
                id = tag != null && tag.startsWith("bill-") ? Long.parseLong(tag.substring(5)) : active.getId();
            } catch (NumberFormatException ignored) {
                continue;
            }
            boolean paid;
            // A bill that no longer exists counts as settled.
            try (Cursor bill = ledger.getReadableDatabase().rawQuery("SELECT paid FROM bills WHERE id=?", new String[]{Long.toString(id)})) {
                paid = !bill.moveToFirst() || bill.getInt(0) == 1;
            }
            if (paid) manager.cancel(tag, active.getId());
        }
    }

    /**
     * The finally block reports completion even if the refresh or dispatch throws; false means no
     * retry is requested, while the periodic schedule continues.
     */
    void startJob(JobParameters parameters) {
        try {
            Insights.refresh(this);
            dispatch(this);
        } finally {
            jobFinished(parameters, false);
        }
    }

    /**
     * The pending-job check keeps a single job with id 1402; 6 × 60 × 60,000 ms is 21,600,000 ms,
     * six hours, and persistence keeps it across reboots.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(1402) == null)
            scheduler.schedule(new JobInfo.Builder(1402, new ComponentName(context, BillReminderJob.class)).setPeriodic(6 * 60 * 60_000).setPersisted(true).build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // onStartJob runs on the main thread, so the work moves to a thread, and returning true
        // keeps the job active until jobFinished.
        new Thread(() -> startJob(parameters), "bill-reminders").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks for the stopped job to be rescheduled; the worker thread is not
        // interrupted.
        return true;
    }
}
