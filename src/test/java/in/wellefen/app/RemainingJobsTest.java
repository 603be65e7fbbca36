/*
 * Tests that reach the remaining flows through InboxActivity: original alert retention, GST
 * invoice files, report and weekly-summary notifications, stopping a recurring payment, widget
 * pinning, the SMS sync job, spreadsheet, email-file and shared-text imports, and the SMS review
 * queue. Before each test the host is installed and the welcome and tutorial are marked done, so
 * start lands on the main screen. sms, pay and answer set up inputs, tapped turns a posted
 * notification into its intent, and count reads one number by SQL. Results are checked in ledger
 * tables or in the latest dialog's texts.
 */
package in.wellefen.app;

import static in.wellefen.app.CloudAccountsTest.find;
import static in.wellefen.app.CloudAccountsTest.idle;
import static in.wellefen.app.CloudAccountsTest.tap;
import static in.wellefen.app.CloudAccountsTest.toast;
import static in.wellefen.app.HelpCenterTest.await;
import static in.wellefen.app.HelpCenterTest.latest;
import static in.wellefen.app.HelpCenterTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.HostSetup;

/** Job parts no other test reaches: J5, J6, J10-J12, J19, J22, J25, J27, J30 and J46. */
@RunWith(RobolectricTestRunner.class)
public class RemainingJobsTest {
    /**
     * Menu steps that lead to the import file picker.
     */
    private static final String[] IMPORT = {"Import", "Any Indian bank", "Choose file"};
    /**
     * A bank alert for Rs.450.00, which is 45,000 paise, the amount the SMS and import tests
     * count.
     */
    private static final String ALERT = "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() {
        HostSetup.install();
        // Marking welcome and tutorial as done keeps their dialogs from covering the main screen
        // at start.
        context.getSharedPreferences("membership", 0).edit().putBoolean("welcomed", true).commit();
        context.getSharedPreferences("settings", 0).edit().putBoolean("tutorial_offered_v17", true).commit();
    }

    private static InboxActivity start(Intent intent) {
        InboxActivity app = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        // Runs startup work posted to the main looper before the test taps anything.
        idle();
        return app;
    }

    private static void open(InboxActivity app, String... path) {
        // Opens the Settings menu, then taps each label in order.
        app.settings();
        for (String step : path) tap(app, step);
    }

    /** Consent and SMS access given earlier; the message waits in the SMS inbox. */
    private void sms(String body, long date) {
        // Consent, SMS permissions and a capture start one day (86,400,000 ms) before the message
        // put it inside the capture window.
        CaptureControl.accept(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        context.getSharedPreferences("settings", 0).edit().putLong("sms_capture_from", date - 86_400_000L).commit();
        ContentValues values = new ContentValues();
        values.put("address", "AD-HDFCBK");
        values.put("body", body);
        values.put("date", date);
        // A null body sets up consent and permissions but inserts nothing, which the sync test
        // uses for its first, empty run.
        if (body != null) context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    private long pay(String payee, long paise, LocalDate day) {
        try (Ledger ledger = new Ledger(context)) {
            long id = ledger.addManual(paise, InboxActivity.dayStart(day), "Monthly", "Other", "UPI", "Me");
            // Adds the payment, then saves it again with the payee name and the same day start.
            ledger.save(id, payee, "Monthly", "Other", "", "", false, false, paise, InboxActivity.dayStart(day), "UPI", "Me");
            return id;
        }
    }

    private long count(String sql) {
        // Reads the first column of the first row, so the SQL must return one row, such as a
        // COUNT(*).
        try (Ledger ledger = new Ledger(context); Cursor cursor = ledger.getReadableDatabase().rawQuery(sql, null)) { cursor.moveToFirst(); return cursor.getLong(0); }
    }

    private Intent tapped(String title) throws InterruptedException {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        // Polls posted notifications for one with this title. peek stores the match in a one-slot
        // array, since the lambda cannot assign a local.
        await(() -> shadowOf(manager).getAllNotifications().stream().filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).peek(n -> found[0] = n).count() > 0);
        // The tests start this saved intent as a new activity, which plays the part of tapping the
        // notice.
        return shadowOf(found[0].contentIntent).getSavedIntent();
    }

    /** Takes the steps, then answers the file picker with this content (a destination when null). */
    private static void answer(InboxActivity app, String content, String... steps) {
        for (String step : steps) tap(app, step);
        // The picker is the activity the last step started for a result.
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        // nanoTime keeps each picked URI unique, so streams registered earlier are never reused.
        Uri file = Uri.parse("content://documents/" + System.nanoTime());
        if (content == null) shadowOf(app.getContentResolver()).registerOutputStream(file, new ByteArrayOutputStream());
        else shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * True only while the latest dialog is still showing and contains the title text.
     */
    private static boolean titled(String title) { return latest() != null && latest().isShowing() && texts(latest()).contains(title); }

    @Test public void retainedAlertTextIsTheOriginalAlertUntilErased() throws Exception {
        InboxActivity app = start(new Intent());
        // Retention is enabled before the alert is captured, so the original text is kept.
        open(app, "Safety and backup", "Privacy", "Original text retention", "Enable");
        app.ledger.capturePasted(ALERT, System.currentTimeMillis());
        app.openPayment(app.ledger.capturedId);
        tap(app, "View original alert");
        assertTrue(texts(latest()).contains(ALERT));
        tap(app, "Original text retention");
        tap(app, "Disable and erase");
        toast(app, "Original text erased from the current ledger.");
        app.openPayment(app.ledger.capturedId);
        tap(app, "View original alert");
        // After erasure the same payment shows the not-retained notice instead of the alert.
        assertTrue(texts(latest()).contains("Original source text is not retained. Parsed details remain in this record."));
    }

    @Test public void gstInvoiceFileFillsTheTaxTagsGstin() throws Exception {
        // A payment of 150,000 paise dated today.
        long id = pay("Clinic", 150_000, LocalDate.now());
        InboxActivity app = start(new Intent());
        app.openPayment(id);
        answer(app, "GSTIN: 29ABCDE1234F1Z5", "Payment tools", "Attach GST invoice file");
        toast(app, "Saved. Reopen Payment tools to review.");
        // Reopens Payment tools directly for the same payment.
        FeatureScreens.payment(app, app.ledger.payment(id));
        tap(app, "Tax tag and GSTIN");
        ((Spinner) find(app, "None").getParent()).setSelection(1);
        // The tax tag spinner is found through the parent of its "None" item. Position 1 is
        // expected to save as "Medical".
        tap(app, "Save");
        assertArrayEquals(new String[]{"Medical", "29ABCDE1234F1Z5"}, FeatureStore.metadata(app.ledger, id));
    }

    @Test public void savedReportPostsANoticeThatOpensTheFinanceOverview() throws Exception {
        InboxActivity app = start(new Intent());
        open(app, "Money and household", "Planning and reports", "Expense report", "Export");
        // A null content registers an output stream, so the export has somewhere to write.
        answer(app, null);
        // Starting the notice's intent must open the finance overview dialog.
        start(tapped("Report saved"));
        assertTrue(titled("Finance overview"));
    }

    @Test public void weeklySummarySwitchPostsTheSummaryWhichOpensItsScreen() throws Exception {
        InboxActivity app = start(new Intent());
        open(app, "Money and household", "Planning and reports", "Spending notifications");
        // Clicking the row toggles the weekly summary switch before saving.
        find(app, "Weekly spending summary").performClick();
        tap(app, "Save");
        start(tapped("Weekly summary ready"));
        assertTrue(titled("Net spending last week"));
    }

    @Test public void stoppingACommitmentRemovesItsUnpaidBills() {
        // Three payments of 64,900 paise, two months ago, one month ago and this month, give
        // detect a recurring payment to confirm.
        for (int months = 2; months >= 0; months--) pay("Netflix", 64_900, LocalDate.now().minusMonths(months));
        try (Ledger ledger = new Ledger(context)) {
            Commitments.confirm(ledger, Commitments.detect(FeatureStore.rows(ledger), LocalDate.now()).get(0), 64_900, 28);
            Commitments.refresh(ledger, LocalDate.now());
        }
        // "Stop" is tapped twice: once on the payment's row and once in its confirmation.
        open(start(new Intent()), "Money and household", "Planning and reports", "Recurring payments", "Stop", "Stop");
        // The sum is zero only when no commitment is active and no bill is left unpaid.
        assertEquals(0, count("SELECT COUNT(*) FROM commitments WHERE active=1") + count("SELECT COUNT(*) FROM bills WHERE paid=0"));
    }

    @Test public void pinningTheWidgetFromPlanningAndReportsPlacesIt() {
        // With pinning reported as supported, the widget request adds a widget id straight away.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        InboxActivity app = start(new Intent());
        open(app, "Money and household", "Planning and reports", "Add home screen widget");
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(context, SpendingWidget.class)).length);
    }

    @Test public void smsSyncJobRunAsTheSystemRunsItCatchesUp() throws Exception {
        // The first run finds an empty inbox and records the sync_v14 time.
        sms(null, System.currentTimeMillis());
        ActivityController<InboxActivity> app = Robolectric.buildActivity(InboxActivity.class).setup();
        await(() -> app.get().prefs.getLong("sync_v14", 0) > 0);
        // The activity is gone before the alert arrives, so only the job can record it.
        app.pause().stop().destroy();
        sms(ALERT, System.currentTimeMillis());
        assertEquals(SmsSyncJob.class.getName(), app.get().getSystemService(JobScheduler.class).getPendingJob(801).getService().getClassName());
        SmsSyncJob service = Robolectric.buildService(SmsSyncJob.class).create().get();
        // The job is started with null parameters, as the test passes them.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        tapped("Missed alerts recorded");
        // The 45,000 paise alert was recorded once by the job.
        assertEquals(1, count("SELECT COUNT(*) FROM payments WHERE paise=45000"));
    }

    @Test public void spreadsheetRowAlreadyRecordedIsMarkedAndSkippedWhenUnticked() throws Exception {
        // An existing payment of 45,050 paise on 2024-03-05.
        pay("Plumber", 45_050, LocalDate.of(2024, 3, 5));
        InboxActivity app = start(new Intent());
        // The second row's cells give the date, payee and 450.5 that the preview shows as
        // 2024-03-05 · ₹450.50 · Plumber.
        answer(app, new String(ImportRulesTest.xlsx("<row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\" t=\"s\"><v>2</v></c></row><row><c r=\"A2\" s=\"1\"><v>45356</v></c><c r=\"B2\" t=\"s\"><v>3</v></c><c r=\"C2\"><v>450.5</v></c></row>"), "ISO-8859-1"), IMPORT);
        await(() -> titled("Detected statement columns"));
        tap(app, "Preview");
        // Clicking the flagged row unticks it.
        find(app, "2024-03-05 · ₹450.50 · Plumber · Expense · Possibly already recorded").performClick();
        tap(app, "Import selected");
        // The count stays at 1, the payment added before import, so the duplicate was skipped.
        assertEquals(1, count("SELECT COUNT(*) FROM payments WHERE paise=45050"));
    }

    @Test public void alertFromAnEmailFileOrASharedTextIsReviewedAndImported() throws Exception {
        InboxActivity mail = start(new Intent());
        // A quoted-printable soft line break "=\r\n" splits the alert before UPI. Decoding has to
        // join it back for the alert to be read.
        answer(mail, "From: alerts@bank.example\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n" + ALERT.replace(" UPI", " =\r\nUPI"), IMPORT);
        await(() -> titled("Import review"));
        tap(mail, "Import selected");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ALERT.replace("450", "120"));
        // The shared text is for 120.00, which is 12,000 paise. Resolving the component makes the
        // intent explicit so start can build that activity.
        share.setComponent(context.getPackageManager().resolveActivity(share, 0).getComponentInfo().getComponentName());
        tap(start(share), "Import selected");
        // Both the email alert (45,000) and the shared text (12,000) were imported.
        assertEquals(2, count("SELECT COUNT(*) FROM payments WHERE paise IN (45000, 12000)"));
    }

    @Test public void queuedAlertMarkedNotAPaymentLeavesTheQueue() throws Exception {
        // An alert dated one hour ago, expected to wait in the review queue rather than be
        // recorded.
        sms("Your A/c XX1234 has a transaction of Rs 750.00. Call us if not done by you", System.currentTimeMillis() - 3_600_000L);
        InboxActivity app = start(new Intent());
        await(() -> app.status.getText().toString().contains("1 alerts await review"));
        app.status.performClick();
        tap(app, "Review alerts");
        ArrayList<View> rows = new ArrayList<>();
        // Review rows are found by their "AD-HDFCBK ·" sender prefix.
        latest().getWindow().getDecorView().findViewsWithText(rows, "AD-HDFCBK ·", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        tap(app, "Not a payment");
        // Marking the alert as not a payment leaves the review count at zero.
        try (Ledger ledger = new Ledger(context)) { assertEquals(0, SmsReview.count(ledger)); }
    }
}
