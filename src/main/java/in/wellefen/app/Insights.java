/*
 * Raises local budget and weekly-summary notifications from the ledger and computes spending
 * totals by category and by week. refresh opens a Ledger, refreshes commitments, dismisses paid
 * bill reminders and runs alerts, then updates the widget once the ledger is closed. Each alert is
 * sent at most once: reserve inserts its name into alert_events with conflicts ignored, only a
 * successful insert leads to a post, and post deletes that row again if notifying throws
 * SecurityException. All totals use the net amount per payment id from Finance.net, not raw
 * amounts.
 */
package in.wellefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

final class Insights {
   /**
    * Does nothing when notifications are disabled. Otherwise it creates the spending channel
    * first, because post builds every notification on that channel id. Budget alerts and the
    * weekly summary are each gated by their own setting, which defaults to false.
    */
   public static void alerts(Context context, Ledger ledger) {
      SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager.areNotificationsEnabled()) {
         manager.createNotificationChannel(new NotificationChannel("spending", "Budget alerts and summaries", NotificationManager.IMPORTANCE_DEFAULT));
         List rows = FeatureStore.rows(ledger);
         if (settings.getBoolean("budget_alerts", false)) {
            YearMonth month = YearMonth.now();
            Map<String, Long> totals = categoryTotals(rows, month);
            Cursor cursor = ledger.budgets();

            try {
               while(cursor.moveToNext()) {
                  long limit = cursor.getLong(1);
                  // Budget cursor column 0 is the category and column 1 the limit; a category with
                  // no spending this month counts as zero.
                  long spent = totals.getOrDefault(cursor.getString(0), 0L);
                  if (limit > 0L) {
                     int level;
                     // Level is 100 once spent reaches the limit, 80 when spent*100 >= limit*80,
                     // and 0 otherwise. The comparison uses BigInteger so the multiplication
                     // cannot overflow a long. For example, a limit of 10000 with 8000 spent gives
                     // 800000 >= 800000, so 80.
                     if (spent >= limit) {
                        level = 100;
                     } else if (BigInteger.valueOf(spent).multiply(BigInteger.valueOf(100L)).compareTo(BigInteger.valueOf(limit).multiply(BigInteger.valueOf(80L))) >= 0) {
                        level = 80;
                     } else {
                        level = 0;
                     }

                     if (level != 0) {
                        // The name combines month, category, limit and level, so a new month or a
                        // changed limit yields a new name that can alert again, while a repeat of
                        // the same combination is blocked by reserve.
                        String name = "budget|" + month + "|" + cursor.getString(0) + "|" + limit + "|" + level;
                        if (reserve(ledger, name)) {
                           post(context, manager, name, "Budget at " + level + "%", "Open WelleFen to review your budget.", "Budgets");
                        }

                        // Once the budget is exceeded, the 80% alert is no longer worth sending
                        if (level == 100) {
                           reserve(ledger, "budget|" + month + "|" + cursor.getString(0) + "|" + limit + "|80");
                        }
                     }
                  }
               }
            } catch (Throwable e) {
               // On any error the cursor is closed and the original error rethrown, with a close
               // failure attached as suppressed; on success the cursor is closed after the loop.
               if (cursor != null) {
                  try {
                     cursor.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }
               }

               throw e;
            }

            cursor.close();
         }

         if (settings.getBoolean("weekly_summary", false)) {
            // Keyed by the Monday of the current week, so the summary is reserved once per week
            // however often refresh runs.
            String name = "weekly|" + LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            if (reserve(ledger, name)) {
               post(context, manager, name, "Weekly summary ready", "Open WelleFen to see last week's spending.", "Weekly summary");
            }
         }

      }
   }

   /**
    * Sums net amounts per category for the month's rows, plus a grand total. Rows missing from the
    * net map add zero, and Math.addExact throws ArithmeticException on long overflow. For example,
    * two food rows netting 500 and 300 give food 800 and All categories 800.
    */
   public static Map<String, Long> categoryTotals(List<PaymentRow> rows, YearMonth month) {
      Map<Long, Long> net = Finance.net(rows);
      HashMap totals = new HashMap();
      long all = 0L;
      Iterator<PaymentRow> iterator = rows.iterator();

      while(iterator.hasNext()) {
         PaymentRow row = iterator.next();
         if (row.inMonth(month)) {
            long amount = net.getOrDefault(row.id, 0L);
            all = Math.addExact(all, amount);
            totals.merge(row.category, amount, new NumericSumFunction(0));
         }
      }

      // Put after the loop, so it overwrites any real category of the same name.
      totals.put("All categories", all);
      return totals;
   }

   private static void post(Context context, NotificationManager manager, String name, String title, String text, String destination) {
      // The data URI carries the encoded alert name, so intents for different alerts do not
      // compare equal. With FLAG_UPDATE_CURRENT, a matching pending intent (same name hash) has
      // its extras replaced.
      Intent intent = (new Intent(context, InboxActivity.class)).setData(Uri.parse("wellefen://insights/" + Uri.encode(name))).putExtra("destination", destination);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      try {
         Notification notification = (new Notification.Builder(context, "spending")).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(pendingIntent).setAutoCancel(true).build();
         // Tagged with the name and id 0, so posting the same name again replaces the existing
         // notification instead of adding another.
         manager.notify(name, 0, notification);
      } catch (SecurityException e) {
         // Release the reservation so the alert can be sent again later
         try (SQLiteOpenHelper helper = new Ledger(context)) {
            // Uses a new Ledger, closed by the try block, because post receives no ledger.
            helper.getWritableDatabase().delete("alert_events", "name=?", new String[]{name});
         }
      }

   }

   /**
    * Synchronized on the class, so only one refresh runs at a time within the process. The widget
    * updates after the ledger has been closed.
    */
   public static synchronized void refresh(Context context) {
      try (Ledger ledger = new Ledger(context)) {
         Commitments.refresh(ledger, LocalDate.now());
         BillReminderJob.dismissPaid(context, ledger);
         alerts(context, ledger);
      }

      SpendingWidget.update(context);
   }

   // Records the alert name; false if it was already recorded (conflict ignored)
   private static boolean reserve(Ledger ledger, String name) {
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("created", System.currentTimeMillis());
      // insertWithOnConflict returns -1 when the ignored conflict leaves the row uninserted.
      return ledger.getWritableDatabase().insertWithOnConflict("alert_events", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L;
   }

   /**
    * Sums net amounts for rows dated in the full Monday-to-Sunday week before the week containing
    * date, converting each row's epoch millis to a day in the system time zone. For a Wednesday,
    * weekStart is the Monday two days earlier, and rows count from the Monday before that up to,
    * but not including, weekStart.
    */
   public static long weeklyTotal(List<PaymentRow> rows, LocalDate date) {
      LocalDate weekStart = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
      LocalDate previousWeekStart = weekStart.minusWeeks(1L);
      Map<Long, Long> net = Finance.net(rows);
      long total = 0L;
      Iterator<PaymentRow> iterator = rows.iterator();

      while(iterator.hasNext()) {
         PaymentRow row = iterator.next();
         LocalDate day = Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate();
         if (!day.isBefore(previousWeekStart) && day.isBefore(weekStart)) {
            total = Math.addExact(total, net.getOrDefault(row.id, 0L));
         }
      }

      return total;
   }
}
