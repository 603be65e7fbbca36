/*
 * Drives InboxActivity the way a user would, by tapping the view that shows a given text, and
 * checks the chart, finance overview, settings screens and background jobs. Each test starts from
 * a fresh activity on a tall screen, so every row is laid out and findable. The helpers always act
 * on the dialog on top when one is showing, else on the main window. After each tap, settle runs
 * the main looper and briefly yields real time, because the app does some work on its own threads.
 * Assertions compare the collected texts of the screen and dialog as one joined string.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.HostSetup;

/** J8, J9, J13-J17, J23 and J24: the chart, the finance overview and the settings screens, through taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class SettingsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by open when a test relaunches the activity, for example from a notification's
     * intent.
     */
    private InboxActivity activity;

    @Before public void start() {
        HostSetup.install();
        // Both flags are written before the activity is built, so setup already sees them when it
        // reads its preferences.
        context.getSharedPreferences("membership", Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("tutorial_offered_v17", true).commit();
        activity = open(new Intent(context, InboxActivity.class));
    }

    private InboxActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before returning it.
        InboxActivity started = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        settle();
        return started;
    }

    private static void settle() {
        // 30 rounds, each advancing the main looper's clock by 20 ms and sleeping 10 ms of real
        // time, so results posted from background threads get picked up. That is about 600 ms of
        // looper time and 300 ms of wall time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog, so the helpers fall back to the main window.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private View root() { return dialog() == null ? activity.getWindow().getDecorView() : dialog().getWindow().getDecorView(); }

    /** Taps the view or list row showing this text: in the dialog on top, else on the main screen. */
    private void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Every view whose text contains the given string, searched only under the current root.
        root().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Falls back to content descriptions, and only on the main window, for items drawn without
        // visible text.
        if (found.isEmpty()) activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // found.get(0) throws if nothing matched, which fails the test at the tap. The climb stops
        // at the window root, whose parent is not a View.
        for (View view = found.get(0); view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.hasOnClickListeners() || view instanceof CheckBox) { view.performClick(); break; }
            // List rows usually have no click listener of their own, so the row is clicked through
            // its ListView, which fires the list's item listener with the row's position and id.
            if (view.getParent() instanceof ListView) { ListView list = (ListView) view.getParent(); int at = list.getPositionForView(view); list.performItemClick(view, at, list.getItemIdAtPosition(at)); break; }
        }
        settle();
    }

    /**
     * Opens Settings, then the group, then the item, one tap and settle at a time.
     */
    private void settings(String group, String item) { tap("Settings"); tap(group); tap(item); }

    private <T extends View> List<T> all(Class<T> type, View view, List<T> out) {
        // Depth-first, with the starting view itself checked first, so list order follows the view
        // tree.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(type, ((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private void type(String hint, String text) {
        // String.valueOf turns a null hint into "null" instead of throwing. The first field whose
        // hint matches exactly receives the text.
        for (EditText field : all(EditText.class, root(), new ArrayList<>())) if (hint.equals(String.valueOf(field.getHint()))) { field.setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    /** Chooses a value in the n-th drop-down of the dialog on top. */
    private void choose(int n, String value) {
        Spinner spinner = all(Spinner.class, root(), new ArrayList<>()).get(n);
        // Items are compared with equals against the string, so only adapters holding plain
        // strings can match. If several items match, the last one is selected.
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        // Fails when no item matched, since the selection then stays where it was.
        assertEquals(value, spinner.getSelectedItem());
    }

    private void confirm() {
        // Presses OK on the dialog on top; with no dialog showing this throws.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String screen() {
        List<String> texts = new ArrayList<>();
        StartTest.collect(activity.getWindow().getDecorView(), texts);
        if (dialog() != null) StartTest.collect(dialog().getWindow().getDecorView(), texts);
        // List.toString joins the texts with ", ", so assertions below spell neighbouring views
        // that way. "Dining, ₹750.00, 75% · Monthly spending" is three consecutive views.
        return texts.toString();
    }

    /** "+ Add payment" with amount, purpose, category and today's date. */
    private void pay(String amount, String purpose, String category) {
        tap("+ Add payment");
        type("Amount (₹)", amount);
        type("Purpose", purpose);
        // The category is the second drop-down (index 1) in the add-payment dialog.
        choose(1, category);
        confirm();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void chartShowsEachCategoryShareLargestFirst() {
        pay("750", "Dinner out", "Dining");
        pay("250", "Vegetables", "Groceries");
        tap("Chart");
        String texts = screen();
        // 750 of a 1,000 total is 75% and 250 is 25%. The larger share, Dining, must come first.
        assertTrue(texts, texts.contains("Dining, ₹750.00, 75% · Monthly spending, Groceries, ₹250.00, 25% · Monthly spending"));
    }

    @Test public void tappingTheTotalOpensTheFinanceOverview() {
        pay("750", "Dinner out", "Dining");
        pay("250", "Vegetables", "Groceries");
        // The total 750 + 250 is shown as ₹1,000.00, and tapping that text opens the overview.
        tap("₹1,000.00");
        String texts = screen();
        assertTrue(texts, texts.contains("Finance overview"));
        assertTrue(texts, texts.contains("Net spending · ₹1,000.00"));
        assertTrue(texts, texts.contains("Expenses recorded · 2"));
        assertTrue(texts, texts.contains("Dining · ₹750.00, Groceries · ₹250.00"));
    }

    @Test public void accountBalancesAreListedWithTheirDates() {
        settings("Money and household", "Accounts and cards");
        tap("Record account balance");
        type("Bank/card label", "HDFC savings");
        // Typed with a thousands comma, and then shown as ₹12,500.00, so grouped input is
        // accepted.
        type("Balance / card outstanding (₹)", "12,500");
        confirm();
        settings("Money and household", "Accounts and cards");
        tap("Record account balance");
        type("Bank/card label", "ICICI card");
        // The first drop-down holds the account kind. The first account left it at its default,
        // which shows as Bank balance.
        choose(0, "Card outstanding");
        type("Balance / card outstanding (₹)", "3200.50");
        type("As of YYYY-MM-DD", "2025-01-31");
        confirm();
        settings("Money and household", "Accounts and cards");
        String texts = screen();
        // With no date typed, the balance is dated today.
        assertTrue(texts, texts.contains("HDFC savings · Bank balance\n₹12,500.00 · " + LocalDate.now()));
        assertTrue(texts, texts.contains("ICICI card · Card outstanding\n₹3,200.50 · 2025-01-31"));
    }

    private void addBill(String name, String amount, LocalDate due) {
        settings("Money and household", "Bills and reminders");
        tap("Add bill reminder");
        type("Bill name", name);
        type("Amount (₹)", amount);
        type("Due YYYY-MM-DD", due.toString());
        confirm();
    }

    @Test public void billMatchedToAPayeeIsPaidAndOpensItsPayment() {
        pay("1200", "Electricity", "Bills");
        addBill("Power bill", "1200", LocalDate.now());
        addBill("Water bill", "400", LocalDate.now().plusDays(5));
        settings("Money and household", "Bills and reminders");
        tap("Match to a payee");
        type("Payee as it appears on payments", "Cash");
        confirm();
        settings("Money and household", "Bills and reminders");
        String texts = screen();
        // The 1,200 bill equals the payment recorded above and becomes Paid after matching. The
        // 400 bill stays open until marked.
        assertTrue(texts, texts.contains("Power bill · ₹1,200.00\n" + LocalDate.now() + " · Paid"));
        // Taps the first Mark paid button found, which the next assertion expects to belong to the
        // water bill.
        tap("Mark paid");
        settings("Money and household", "Bills and reminders");
        assertTrue(screen(), screen().contains("Water bill · ₹400.00\n" + LocalDate.now().plusDays(5) + " · Paid"));
        // Opens the edit dialog of the payment the bill was matched to, identified by its purpose.
        tap("View matched payment");
        texts = screen();
        assertTrue(texts, texts.contains("Edit payment") && texts.contains("Electricity"));
    }

    @Test public void billReminderJobNotifiesAndTheNotificationOpensBills() throws Exception {
        addBill("Rent", "15000", LocalDate.now().plusDays(1));
        addBill("Insurance", "2400", LocalDate.now().plusDays(20));
        // Adding a bill is expected to leave job 1402 pending for the bill reminder service.
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(1402);
        assertEquals(BillReminderJob.class.getName(), job.getService().getClassName());
        JobParameters params = jobParameters(job);
        BillReminderJob service = Robolectric.buildService(BillReminderJob.class).create().get();
        // onStartJob is called directly with hand-built parameters. A true return means the work
        // carries on off the main thread.
        assertTrue(service.onStartJob(params));
        // Polls for up to 200 × 20 ms = 4 s until the service reports jobFinished.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(20);
        List<Notification> bills = new ArrayList<>();
        for (Notification n : notifications()) if ("bills".equals(n.getChannelId())) bills.add(n);
        // Only one bill notification is expected: the bill due tomorrow, not the one 20 days away.
        assertEquals(1, bills.size());
        Notification notice = bills.get(0);
        assertEquals("Pocketbook · bill due", notice.extras.getString(Notification.EXTRA_TITLE));
        // Relaunching with the notification's saved intent checks that it lands on the bills
        // screen.
        activity = open(shadowOf(notice.contentIntent).getSavedIntent());
        String texts = screen();
        assertTrue(texts, texts.contains("Bills and reminders") && texts.contains("Rent · ₹15,000.00\n" + LocalDate.now().plusDays(1)));
    }

    @Test public void addedPersonIsOfferedForPaymentsAndFiltersTheList() {
        settings("Money and household", "Household people");
        type("Person's name", "Asha");
        confirm();
        pay("300", "Books", "Other");
        tap("+ Add payment");
        type("Amount (₹)", "900");
        type("Purpose", "School fees");
        // The person drop-down is the third (index 2) in the add-payment dialog.
        choose(2, "Asha");
        confirm();
        // The index assumes the filter spinner lists people in this order, so the name resolves to
        // position 1.
        activity.people.setSelection(Arrays.asList("Household", "Asha", "Me").indexOf("Asha"));
        settle();
        String texts = screen();
        assertTrue(texts, texts.contains("School fees") && texts.contains("Entries · 1 · Asha"));
        assertFalse(texts, texts.contains("Books"));
    }

    @Test public void rememberedPayeeIsListedAndForgotten() throws Exception {
        pay("180", "Milk", "Other");
        tap("Milk");
        type("Payee", "Sharma Dairy");
        choose(0, "Groceries");
        // Ticking this box while saving the edit stores the payee and category as a remembered
        // rule.
        tap("Update the default rule for future payments");
        confirm();
        settings("Money and household", "Remembered payees");
        // The rules list shows the payee in Ledger.normalize form, so the expected text is built
        // the same way.
        assertTrue(screen(), screen().contains(Ledger.normalize("Sharma Dairy") + " · Groceries"));
        tap(Ledger.normalize("Sharma Dairy") + " · Groceries");
        assertTrue(screen(), screen().contains("Forget " + Ledger.normalize("Sharma Dairy") + "?"));
        confirm();
        // Confirming the forget prompt deletes the rule, leaving the rules table empty.
        try (android.database.Cursor rules = activity.ledger.rules()) { assertEquals(0, rules.getCount()); }
    }

    @Test public void spendSizeCutoffsSortPaymentsIntoSizes() {
        pay("300", "Tea", "Dining");
        pay("1500", "Shoes", "Shopping");
        pay("5000", "Phone", "Shopping");
        settings("Money and household", "Spend size cutoffs");
        type("Medium starts (₹)", "1000");
        type("Large above (₹)", "4000");
        // With cutoffs 1,000 and 4,000, 300 is small, 1,500 medium and 5,000 large, so only Shoes
        // falls under Medium.
        confirm();
        tap("Sizes");
        tap("Medium");
        String texts = screen();
        assertTrue(texts, texts.contains("₹1,000.00–₹4,000.00") && texts.contains("Shoes"));
        assertFalse(texts, texts.contains("Tea") || texts.contains("Phone"));
    }

    @Test public void reviewEveryPaymentModeQueuesPastedIncomeForReview() {
        settings("Money and household", "Categorisation");
        tap("Review every payment");
        tap("Import");
        tap("Any Indian bank");
        tap("Paste an alert");
        tap("Paste one alert");
        type("Paste alert", "Rs 2,000.00 credited to A/c XX1234 by NEFT from ACME PAYROLL. Ref N123456789");
        // The first confirm submits the pasted alert and the second accepts the dialog that
        // follows it.
        confirm();
        confirm();
        tap("Needs review");
        String texts = screen();
        // In review-every-payment mode, even a parsed credit goes to Needs review instead of
        // straight into the list.
        assertTrue(texts, texts.contains("₹2,000.00") && texts.contains("Entries · 1 · Household"));
    }

    @Test public void transactionNotificationsSwitchedOffCatchUpRecordsSilently() {
        settings("Capture and imports", "Live updates and notifications");
        assertTrue(screen(), screen().contains("Read SMS · Off"));
        tap("Transaction notifications");
        confirm();
        // Consent, SMS permissions and a capture window starting a day back are set directly, as
        // if granted earlier, so the relaunch runs catch-up.
        CaptureControl.accept(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        activity.prefs.edit().putLong("sms_capture_from", System.currentTimeMillis() - 86_400_000L).commit();
        ContentValues sms = new ContentValues();
        sms.put("address", "AD-HDFCBK");
        sms.put("body", "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901");
        sms.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        activity = open(new Intent(context, InboxActivity.class));
        // Catch-up runs off the main thread, so the test settles up to 100 more rounds until the
        // amount appears.
        for (int i = 0; i < 100 && !screen().contains("₹450.00"); i++) settle();
        assertTrue(screen(), screen().contains("₹450.00"));
        // The payment is recorded, yet with transaction notifications off no notification is
        // posted.
        assertTrue(notifications().isEmpty());
    }

    @Test public void syncAndCoverageExplainsCaptureAndOpensBatterySettings() {
        settings("Capture and imports", "Sync and coverage");
        assertTrue(screen(), screen().contains("Incoming SMS is captured when Android delivers it."));
        // The neutral button leads to this app's system details page.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:in.wellefen.app", started.getDataString());
    }

    /** The parameters the system hands a job service for job. */
    static JobParameters jobParameters(JobInfo job) {
        // JobParameters has no public constructor, so it is built by reflection. The listed types
        // must match the hidden constructor of the SDK level Robolectric runs, or the call fails.
        // Only the id and the two extras come from the job; everything else is null, 0 or false.
        return ReflectionHelpers.callConstructor(JobParameters.class, ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
    }
}
