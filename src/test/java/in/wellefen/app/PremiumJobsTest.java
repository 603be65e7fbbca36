/*
 * Tests that sign in with a Google identity token for a verified email, then walk the Backup and
 * recovery, Smart rules, Monthly insights and Premium screens through the shared tap, type and
 * toast helpers, checking that Premium features stay refused. Sign-in has to come before start so
 * the activity opens already signed in. The Drive test puts a backup on the Drive side with a
 * hand-built multipart upload before the activity starts. The job test sets the "cloud"
 * preference, reads the pending jobs from JobScheduler and runs CloudBackupJob itself. In every
 * test a refused licence shows as PremiumAccess.details holding "checked".
 */
package in.wellefen.app;

import static in.wellefen.app.CloudAccountsTest.closeAll;
import static in.wellefen.app.CloudAccountsTest.find;
import static in.wellefen.app.CloudAccountsTest.idle;
import static in.wellefen.app.CloudAccountsTest.start;
import static in.wellefen.app.CloudAccountsTest.tap;
import static in.wellefen.app.CloudAccountsTest.toast;
import static in.wellefen.app.CloudAccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.HostSetup;

/** J39 Drive backup beyond connecting, J41-J43 and J45: Premium and admin stay refused by the licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the host is in place before any sign-in, upload or activity start
     * in the test body.
     */
    @Before public void host() { HostSetup.install(); }

    /** Signs in with a Google account: a verified email, so the licence is asked and refuses. */
    private String signIn() throws Exception {
        String google = "drive" + System.nanoTime() + "@gmail.com";
        // The returned address is used again later, as the owner of the Drive upload and as the
        // device account.
        AuthSession.googleLogin(context, host.cloud.Identity.googleIdToken(google));
        return google;
    }

    /** J39: recovery password, an earlier backup found in the history and restored, all deleted, Drive disconnected. */
    @Test public void driveHistoryRestoreDeleteAndDisconnect() throws Exception {
        String google = signIn();
        File file = File.createTempFile("earlier", ".backup");
        try (Ledger ledger = new Ledger(context)) {
            ledger.addManual(75_000, System.currentTimeMillis(), "Plumber", "Other", "UPI", "Me");
            // The backup is encrypted with the same password that is later saved and then typed at
            // restore.
            BackupFiles.write(context, Uri.fromFile(file), ledger, "recovery-password-1");
            // Emptying payments means the restored row count of 1 checked later can only come from
            // the backup.
            ledger.getWritableDatabase().execSQL("DELETE FROM payments");
        }
        // The same Google account's Drive already holds a backup from an earlier Premium period.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart/related body starts with a JSON metadata part that puts the file in
        // appDataFolder and marks it in appProperties as a backup with 1 record. The backup bytes
        // follow as octet-stream. Boundary "b" must match the Content-Type passed to
        // CloudHttp.bytes, and the body closes with "--b--".
        body.write(("--b\r\nContent-Type: application/json\r\n\r\n" + new JSONObject().put("name", "WelleFen-earlier.backup")
                .put("parents", new JSONArray().put("appDataFolder")).put("appProperties", new JSONObject().put("wellefen_backup", "1").put("records", 1))
                + "\r\n--b\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(Files.readAllBytes(file.toPath()));
        body.write("\r\n--b--\r\n".getBytes("UTF-8"));
        // The upload uses this account's Drive access token, so the backup history found later
        // under the same Google account includes it.
        CloudHttp.bytes("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart", host.cloud.Drive.accessToken(google),
                "multipart/related; boundary=b", body.toByteArray(), 64_000);

        InboxActivity app = start();
        // Registers the signed-in address as a com.google device account before Connect Google
        // Drive is tapped.
        shadowOf(AccountManager.get(app)).addAccount(new Account(google, "com.google"));
        tap(app, "Account and backup");
        tap(app, "Backup and recovery");
        tap(app, "Connect Google Drive");
        toast(app, "Google Drive connected");
        tap(app, "Set recovery password");
        type(app, "Recovery password (12+ characters)", "recovery-password-1");
        // The repeat deliberately differs, so the first save must be refused before the corrected
        // repeat below is accepted.
        type(app, "Repeat recovery password", "recovery-password-2");
        tap(app, "Save password");
        toast(app, "Use matching passwords of at least 12 characters");
        type(app, "Repeat recovery password", "recovery-password-1");
        tap(app, "Save password");
        toast(app, "Recovery password saved securely on this phone");
        // Reads the saved password back under "backup_password". After disconnect the same key is
        // expected to return "".
        assertEquals("recovery-password-1", SecretBox.get(context, "backup_password"));
        tap(app, "Backup history and restore");
        toast(app, "Backup history loaded");
        // The first item in the history dialog is the backup uploaded above.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        type(app, "That backup's recovery password", "recovery-password-1");
        tap(app, "Restore backup");
        toast(app, "Backup restored");
        // Exactly one row: payments was emptied before the activity started, so this row is the
        // restored 75,000 paise payment.
        try (Ledger ledger = new Ledger(context)) { assertEquals(1, ledger.rows(false, "").getCount()); }
        tap(app, "Delete my WelleFen Drive backups");
        tap(app, "Delete backups");
        toast(app, "Drive backups deleted");
        tap(app, "Backup history and restore");
        // After deletion the history for the same account comes back empty.
        toast(app, "No backups found for this account");
        tap(app, "Disconnect Drive on this phone");
        toast(app, "Disconnected. Existing Drive backups remain");
        assertEquals("", SecretBox.get(context, "backup_password"));
        closeAll();
        tap(app, "Account and backup");
        tap(app, "Backup and recovery");
        // The connect button is offered again, which shows the connection was removed and not just
        // hidden.
        assertNotNull(find(app, "Connect Google Drive"));
    }

    /** J39: the automatic switch asks for Premium; a job left from an earlier plan runs as the system runs it and is refused. */
    @Test public void automaticBackupAsksForPremiumAndTheJobIsRefused() throws Exception {
        signIn();
        InboxActivity app = start();
        tap(app, "Account and backup");
        tap(app, "Backup and recovery");
        // Turning the switch on opens the Premium screen instead, and the preference asserted
        // below stays false.
        tap(app, "Automatic daily backup and backup after changes");
        assertNotNull(find(app, "WelleFen Premium"));
        closeAll();
        assertFalse(context.getSharedPreferences("cloud", 0).getBoolean("automatic", false));

        // Forces the preference on, as an earlier plan could have left it, so that starting the
        // activity leaves both jobs pending.
        context.getSharedPreferences("cloud", 0).edit().putBoolean("automatic", true).commit();
        app = start();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(9262));
        JobInfo job = scheduler.getPendingJob(9261);
        assertEquals(CloudBackupJob.class.getName(), job.getService().getClassName());
        // Builds parameters from the pending JobInfo so the service runs with what the scheduler
        // holds.
        JobParameters params = SettingsJobsTest.jobParameters(job);
        CloudBackupJob service = Robolectric.buildService(CloudBackupJob.class).create().get();
        // true means the work goes on off the main thread. The loop then polls up to 1500 × 20 ms
        // = 30 s for jobFinished.
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 1500 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(20);
        // The job finishes without asking to be rescheduled.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue("the licence was asked", PremiumAccess.details(context).has("checked"));
        tap(app, "Account and backup");
        tap(app, "Backup and recovery");
        // The refused run is reported on the Backup screen as a message asking the user to retry.
        assertNotNull(find(app, "Backup needs attention. Open Account and backup to retry"));
    }

    /** J41 and J42: adding a smart rule and monthly insights open the Premium screen. */
    @Test public void smartRulesAndInsightsAskForPremium() throws Exception {
        signIn();
        InboxActivity app = start();
        // Each path starts from a closed state. path[0] names the failing path in the assertion
        // message.
        for (String[] path : new String[][]{{"Smart rules", "+ Add a smart rule"}, {"Monthly insights"}}) {
            closeAll();
            tap(app, "Account and backup");
            for (String step : path) tap(app, step);
            assertNotNull(path[0], find(app, "WelleFen Premium"));
            // The editor title must be absent: the Premium screen replaces the rule editor rather
            // than opening on top of it.
            assertNull(path[0], find(app, "New smart rule"));
        }
    }

    /** J43 and J45: after the refused licence refresh, neither priority support nor administration is offered. */
    @Test public void prioritySupportAndAdministrationStayHidden() throws Exception {
        signIn();
        InboxActivity app = start();
        tap(app, "Account and backup");
        // Waits until the account screen shows "Email verified", by which point the licence
        // refresh has been asked and answered.
        HelpCenterTest.await(() -> { idle(); return find(app, "Email verified") != null; });
        assertTrue("the licence was asked", PremiumAccess.details(context).has("checked"));
        assertEquals("WelleFen Free", PremiumAccess.description(context));
        assertNull(find(app, "Priority support"));
        assertNull(find(app, "Membership administration"));
        tap(app, "Free and Premium");
        assertNotNull(find(app, "WelleFen Premium"));
        // The Premium screen opens, but its priority support line is not shown.
        assertNull(find(app, "Priority support included · Premium"));
    }
}
