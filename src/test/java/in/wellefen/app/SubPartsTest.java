/*
 * Drives single paths through the app's main activity under Robolectric: a corrupt ledger file
 * sending the user to recovery, filtering by payment source, removing a receipt, SMS capture
 * through job 802, the periodic catch-up, importing pasted text, pausing and resuming capture,
 * screenshot and app-lock security, and widget repainting. Starting, tapping, typing, waiting and
 * toast checks come from helpers shared with other tests in the package. Local helpers seed
 * payments into the ledger, switch capture on and read the ids of the listed rows.
 */
package in.wellefen.app;

import static in.wellefen.app.CloudAccountsTest.closeAll;
import static in.wellefen.app.CloudAccountsTest.idle;
import static in.wellefen.app.CloudAccountsTest.start;
import static in.wellefen.app.CloudAccountsTest.tap;
import static in.wellefen.app.CloudAccountsTest.toast;
import static in.wellefen.app.CloudAccountsTest.type;
import static in.wellefen.app.HelpCenterTest.await;
import static in.wellefen.app.HelpCenterTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.HostSetup;

/** Named sub-parts of J1, J2, J6, J19, J26, J30, J32 and J34 that no other test reaches. */
@RunWith(RobolectricTestRunner.class)
public class SubPartsTest {
    /**
     * The same body goes into the SMS inbox provider and into the broadcast PDU, so a scan of the
     * inbox finds it.
     */
    private static final String UNREAD = "Your A/c XX1234 has a transaction of Rs 750.00. Call us if not done by you";
    private final Application context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    private long pay(String purpose, String rail) {
        // 45_050 paise is Rs 450.50, the same amount the pasted-statement test imports and then
        // counts. Try-with-resources closes the ledger before the activity opens its own.
        try (Ledger ledger = new Ledger(context)) { return ledger.addManual(45_050, InboxActivity.dayStart(LocalDate.now()), purpose, "Other", rail, "Me"); }
    }

    private void captureOn() {
        // Capture is accepted first and the three SMS permissions are granted after, so capture
        // code sees both consent and permission.
        CaptureControl.accept(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.BROADCAST_SMS);
    }

    /** The ids of the payment rows the main screen's list holds. */
    private static List<Long> shown(InboxActivity app) {
        // Relies on the payment list being child 1 of the activity's root view.
        ListView list = (ListView) app.root.getChildAt(1);
        List<Long> ids = new ArrayList<>();
        // Positions whose item id is not positive are left out, so only real payment rows are
        // compared.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemIdAtPosition(i) > 0) ids.add(list.getItemIdAtPosition(i));
        return ids;
    }

    @Test public void aLedgerFileThatIsNoDatabaseOpensRecoveryForTheDatabase() throws Exception {
        SecureStore.databaseKey(context);
        File file = context.getDatabasePath("payments-secure.db");
        file.getParentFile().mkdirs();
        // 15 characters repeated 300 times gives 4500 bytes of plain text where the encrypted
        // database file is expected.
        Files.write(file.toPath(), "not a database ".repeat(300).getBytes(StandardCharsets.UTF_8));
        InboxActivity app = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // Instead of showing the main screen, the activity starts the recovery screen with the
        // reason extra "database".
        Intent recovery = shadowOf(app).getNextStartedActivity();
        assertEquals("database", recovery.getStringExtra("reason"));
        RecoveryActivity screen = Robolectric.buildActivity(RecoveryActivity.class, recovery).setup().get();
        List<String> shown = new ArrayList<>();
        StartTest.collect(screen.getWindow().getDecorView(), shown);
        // Index 1 is the second visible text in tree order, the one that explains the ledger could
        // not be opened.
        assertTrue(shown.toString(), shown.get(1).startsWith("WelleFen could not open the encrypted ledger."));
    }

    @Test public void paymentSourcesStartOnUpiAndEachChipShowsItsSource() throws Exception {
        // One payment per rail; the sources screen opens on UPI, so only the UPI row is expected
        // until the Cash chip is tapped.
        long upi = pay("Plumber", "UPI"), cash = pay("Milkman", "Cash");
        InboxActivity app = start();
        HelpCenterTest.tap(app.getWindow().getDecorView(), "Payment sources");
        // The list fills asynchronously, so the test polls rather than checking once.
        await(() -> shown(app).equals(List.of(upi)));
        tap(app, "Cash");
        await(() -> shown(app).equals(List.of(cash)));
    }

    @Test public void removedReceiptIsNoLongerShown() throws Exception {
        long id = pay("Chemist", "UPI");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is registered as the content stream for the photo URI, so attaching can
        // read it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/receipt.png");
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        Receipts.attach(context, id, photo);
        InboxActivity app = start();
        app.openPayment(id);
        tap(app, "Payment tools");
        tap(app, "View receipt");
        // After removal, asking to view the receipt again shows the attach prompt instead of a
        // viewer.
        tap(app, "Remove");
        tap(app, "Payment tools");
        tap(app, "View receipt");
        toast(app, "Attach a receipt photo first");
    }

    @Test public void anAlertTheReceiverCannotReadQueuesJob802WhoseRunCatchesUp() throws Exception {
        captureOn();
        ContentValues sms = new ContentValues();
        sms.put("address", "AD-HDFCBK");
        sms.put("body", UNREAD);
        sms.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{SmsCaptureTest.pdu("AD-HDFCBK", UNREAD)}));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Delivering the alert leads to job 802 being scheduled, and the test waits until it is
        // pending.
        await(() -> jobs.getPendingJob(802) != null);
        assertEquals(SmsSyncJob.class.getName(), jobs.getPendingJob(802).getService().getClassName());
        SmsSyncJob service = Robolectric.buildService(SmsSyncJob.class).create().get();
        // A true return from onStartJob means the work goes on after the call, so the test waits
        // until the job reports finished.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        // The summary must report one message checked, the one inserted above.
        assertTrue(context.getSharedPreferences("settings", 0).getString("scan_result", ""), context.getSharedPreferences("settings", 0).getString("scan_result", "").startsWith("SMS catch-up · 1 messages checked"));
    }

    @Test public void whileOpenTheCatchUpRunsAgainAfterThirtySeconds() throws Exception {
        captureOn();
        InboxActivity app = start();
        // Waits for the first catch-up to stamp its time and finish before measuring the interval.
        await(() -> app.prefs.getLong("sync_v14", 0) > 0 && !app.syncing);
        long first = app.prefs.getLong("sync_v14", 0);
        // After 29 seconds no new sync has started; one more second reaches 30 and one begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(app.syncing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(app.syncing);
        await(() -> app.prefs.getLong("sync_v14", 0) > first);
    }

    @Test public void pastedStatementTextIsMappedByColumnsAndImported() throws Exception {
        InboxActivity app = start();
        tap(app, "Import");
        tap(app, "Any Indian bank");
        tap(app, "Paste an alert");
        tap(app, "Paste one alert");
        type(app, "Paste alert", "2024-03-05  Plumber visit  450.50");
        tap(app, "Review");
        tap(app, "Map columns");
        tap(app, "Preview");
        tap(app, "Import selected");
        // Import succeeded if exactly one payment of 45050 paise, the 450.50 from the pasted line,
        // exists.
        try (Ledger ledger = new Ledger(context); Cursor rows = ledger.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM payments WHERE paise=45050", null)) {
            rows.moveToFirst();
            assertEquals(1, rows.getLong(0));
        }
    }

    private static void privacy(InboxActivity app) {
        // Closes whatever is open first, so earlier dialogs do not take the taps.
        closeAll();
        app.settings();
        tap(app, "Safety and backup");
        tap(app, "Privacy");
    }

    @Test public void privacyPausesAndResumesCaptureAndOpensAppPermissions() throws Exception {
        captureOn();
        // The controller is kept so the test can end the activity's lifecycle at the end.
        ActivityController<InboxActivity> started = Robolectric.buildActivity(InboxActivity.class).setup();
        InboxActivity app = started.get();
        closeAll();
        privacy(app);
        tap(app, "Pause SMS capture");
        toast(app, "SMS capture paused. Saved records remain available.");
        assertFalse(CaptureControl.enabled(context));
        privacy(app);
        tap(app, "Resume SMS capture");
        // Resuming goes through a window choice and consent, which starts a scan; the test waits
        // for it to end.
        tap(app, "Last 30 days");
        tap(app, "Allow financial SMS processing");
        await(() -> !app.syncing);
        assertTrue(CaptureControl.enabled(context));
        tap(app, "Android app permissions");
        // The permissions entry opens the system app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Leaving the app ends the render that the resumed scan started, as Android would.
        started.pause().stop().destroy();
    }

    @Test public void screenshotsCanBeAllowedAndAppLockUsesTheDeviceCredential() {
        InboxActivity app = start();
        // Screenshots are blocked by default through FLAG_SECURE.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        app.settings();
        tap(app, "Safety and backup");
        tap(app, "Security");
        tap(app, "Screenshot protection");
        tap(app, "Allow screenshots");
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // App lock asks for the device credential only when the device is secure, so that is set
        // first.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        app.settings();
        tap(app, "Safety and backup");
        tap(app, "App lock");
        Intent credential = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", credential.getAction());
        // While the credential check is pending, the root view is hidden, and it is shown again
        // after RESULT_OK.
        assertEquals(View.INVISIBLE, app.root.getVisibility());
        shadowOf(app).receiveResult(credential, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, app.root.getVisibility());
    }

    @Test public void aNewLookRepaintsThePlacedWidget() {
        InboxActivity app = start();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Places a widget using the app's spending_widget layout, so choosing a new look has a
        // widget to repaint.
        int widget = shadowOf(manager).createWidget(SpendingWidget.class, context.getResources().getIdentifier("spending_widget", "layout", context.getPackageName()));
        HelpCenterTest.tap(app.getWindow().getDecorView(), "Appearance");
        HelpCenterTest.tap(latest().getWindow().getDecorView(), "Coffee");
        TextView brand = shadowOf(manager).getViewFor(widget).findViewById(context.getResources().getIdentifier("widget_brand", "id", context.getPackageName()));
        // The brand text must take the ink colour of theme preview 10, the look that tapping
        // Coffee applies.
        assertEquals(SpendTheme.preview(10).ink, brand.getCurrentTextColor());
    }
}
