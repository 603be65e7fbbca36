/*
 * Fills the home-screen spending widget. update reads this month's total from the Ledger and the
 * budget row for "All categories", unless the app_lock setting is on. It builds one RemoteViews
 * whose layout, ids and background are resolved by name and colored from SpendTheme.palette at the
 * moment of the update, and it wires three tap targets that open InboxActivity. The same views go
 * to every placed instance; onUpdate simply calls update, and pin asks the launcher to add the
 * widget.
 */
package in.wellefen.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * Home-screen widget showing this month's spending and the remaining monthly budget.
 */
public final class SpendingWidget extends AppWidgetProvider {
    private static PendingIntent action(Context context, String destination) {
        // The data URI differs per destination, so the two button intents are not equal under
        // Intent.filterEquals; otherwise, sharing request code 0 and FLAG_UPDATE_CURRENT, the
        // later PendingIntent would overwrite the earlier one's extra. For "Add payment" the URI
        // ends in widget/Add%20payment.
        Intent intent = new Intent(context, InboxActivity.class)
                .setData(Uri.parse("wellefen://widget/" + Uri.encode(destination)))
                .putExtra("destination", destination)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Asks Android to pin the widget on supported launchers, with manual guidance otherwise. */
    public static void pin(InboxActivity activity) {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (manager.isRequestPinAppWidgetSupported()) {
            // No extras or success callback are passed and the method returns at once; whether the
            // widget is actually added is up to the launcher.
            manager.requestPinAppWidget(new ComponentName(activity, SpendingWidget.class), null, null);
            return;
        }
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Home screen widget");
        dialog.setMessage("Long-press an empty area of your home screen, choose Widgets, then WelleFen.");
        dialog.setPositiveButton("Done", null);
        dialog.show();
    }

    public static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName provider = new ComponentName(context, SpendingWidget.class);
        int[] ids = manager.getAppWidgetIds(provider);
        // No widget is placed, so the database is never opened.
        if (ids.length == 0) return;
        // These placeholders stay when app_lock is on (the budget text is replaced below) and are
        // overwritten once totals are read.
        String total = Words.t(context, "Open WelleFen");
        String budget = Words.t(context, "Monthly spending and budget");
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("app_lock", false)) {
            try (Ledger ledger = new Ledger(context)) {
                Map<String, Long> summary = Insights.categoryTotals(FeatureStore.rows(ledger), java.time.YearMonth.now());
                // A month with no matching rows counts as 0 spent.
                long spent = summary.getOrDefault("All categories", 0L);
                total = InboxActivity.money(spent) + " · " + Words.t(context, "Spent");
                try (android.database.Cursor row = ledger.getReadableDatabase()
                        .rawQuery("SELECT paise FROM budgets WHERE category='All categories'", null)) {
                    // The remainder can go negative: a budget of 500000 paise with 620000 spent
                    // passes -120000 to money.
                    if (row.moveToFirst()) budget = InboxActivity.money(row.getLong(0) - spent) + " · "
                            + Words.t(context, "Budget remaining");
                    else budget = Words.t(context, "Set a monthly budget in WelleFen");
                }
            }
        } else budget = Words.t(context, "App lock protects your totals");
        String packageName = context.getPackageName();
        RemoteViews views = new RemoteViews(packageName,
                context.getResources().getIdentifier("spending_widget", "layout", packageName));
        SpendTheme.Palette palette = SpendTheme.palette(context);
        views.setInt(context.getResources().getIdentifier("widget_root", "id", packageName),
                "setBackgroundResource",
                context.getResources().getIdentifier(palette.drawable, "drawable", packageName));
        views.setTextViewText(context.getResources().getIdentifier("widget_brand", "id", packageName),
                "WelleFen · " + java.time.YearMonth.now().format(java.time.format.DateTimeFormatter.ofPattern("MMM", Words.locale(context))));
        for (String field : new String[] {"widget_brand", "widget_total"})
            views.setTextColor(context.getResources().getIdentifier(field, "id", packageName), palette.ink);
        views.setTextColor(context.getResources().getIdentifier("widget_budget", "id", packageName), palette.accent);
        views.setTextViewText(context.getResources().getIdentifier("widget_add", "id", packageName), Words.t(context, "Add payment"));
        views.setTextViewText(context.getResources().getIdentifier("widget_scan", "id", packageName), Words.t(context, "Scan SMS"));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("widget_add", "id", packageName), action(context, "Add payment"));
        views.setOnClickPendingIntent(context.getResources().getIdentifier("widget_scan", "id", packageName), action(context, "Scan SMS"));
        views.setTextViewText(context.getResources().getIdentifier("widget_total", "id", packageName), total);
        views.setTextViewText(context.getResources().getIdentifier("widget_budget", "id", packageName), budget);
        views.setOnClickPendingIntent(context.getResources().getIdentifier("widget_root", "id", packageName),
                PendingIntent.getActivity(context, 1601, new Intent(context, InboxActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Every instance receives the same views, so all placed widgets show identical content.
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The ids passed in are ignored; update looks up and refreshes every widget of this
        // provider itself.
        update(context);
    }
}
