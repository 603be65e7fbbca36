/*
 * Exercises the failure paths of several safety rules against the real app classes under
 * Robolectric: encrypted backup and restore, the app PIN lockout, name-bound stored secrets and
 * the Premium check, the cloud client's error messages and token renewal, and consent-gated SMS
 * capture jobs. No screen is driven. Each test calls the static or instance methods directly and
 * asserts on the thrown type, the exact message and the state left behind. The small helpers serve
 * bytes through the shadow content resolver, count ledger rows and capture an exception's text for
 * comparison.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** Error paths of backups, the app PIN, stored secrets, Premium, the cloud client and SMS capture consent. */
@RunWith(RobolectricTestRunner.class)
public class SafetyRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    /**
     * Each call registers a new URI, made unique by the nanosecond clock. A ByteArrayInputStream
     * is used up once read, so a second restore of the same bytes needs its own fresh
     * registration.
     */
    private Uri file(byte[] content) {
        Uri uri = Uri.parse("content://documents/" + System.nanoTime());
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        return uri;
    }

    private static int count(Ledger ledger) {
        // The cursor is closed by try-with-resources, so the count does not leak an open cursor
        // between assertions.
        try (Cursor rows = ledger.rows(false, "")) { return rows.getCount(); }
    }

    private static String cloud(String url, String token, JSONObject body) {
        // Fails the test unless the POST throws an IOException, and hands back its message so
        // callers compare the exact user-facing wording.
        return message(IOException.class, () -> CloudHttp.json("POST", url, token, body));
    }

    private static String message(Class<? extends Throwable> type, ThrowingRunnable call) {
        // assertThrows fails if the call returns normally or throws an unrelated type, so a null
        // message only comes from the expected exception.
        return assertThrows(type, call).getMessage();
    }

    @Test public void restoreRefusesAWrongPasswordOrDamagedFileAndOtherwiseReplacesTheLedger() throws Exception {
        Uri target = Uri.parse("content://documents/backup");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(target, written);
        try (Ledger ledger = new Ledger(context)) {
            long kept = ledger.addManual(25_000, System.currentTimeMillis(), "Rent", "Other", "UPI", "Me");
            // A password judged too short is rejected with IllegalArgumentException before any
            // backup is written.
            assertThrows(IllegalArgumentException.class, () -> BackupFiles.write(context, target, ledger, "short"));
            BackupFiles.write(context, target, ledger, "correct horse battery");
            // Added after the backup was taken, so the ledger now holds 2 rows and the backup
            // still holds 1.
            ledger.addManual(99_000, System.currentTimeMillis(), "Later", "Other", "UPI", "Me");
            // The output stream holds only the bytes that write produced, so the second payment is
            // not in backup.
            byte[] backup = written.toByteArray(), damaged = backup.clone();
            // XOR with 1 flips the lowest bit of the byte 20 from the end. Decryption must then
            // fail, as it does with a wrong password.
            damaged[damaged.length - 20] ^= 1;
            assertThrows(BadPaddingException.class, () -> BackupFiles.restore(context, file(backup), ledger, "wrong horse battery"));
            assertThrows(BadPaddingException.class, () -> BackupFiles.restore(context, file(damaged), ledger, "correct horse battery"));
            // Only the first 51 bytes are kept, and restore must reject the truncated file with an
            // IOException.
            assertThrows(IOException.class, () -> BackupFiles.restore(context, file(Arrays.copyOf(backup, 51)), ledger, "correct horse battery"));
            // Still 2 rows after three failed restores, so no failed attempt touched the ledger.
            assertEquals(2, count(ledger));
            BackupFiles.restore(context, file(backup), ledger, "correct horse battery");
            // A successful restore replaces the ledger: the later payment is gone and the kept row
            // id still resolves to the original purpose.
            assertEquals(1, count(ledger));
            assertEquals("Rent", ledger.payment(kept).purpose);
        }
    }

    @Test public void appPinTakesSixToTwelveDigitsAndWaitsAfterFiveWrongTries() throws Exception {
        // "12345" has five digits, one below the six-digit minimum, so set refuses it.
        assertThrows(IllegalArgumentException.class, () -> AppPin.set(context, "12345"));
        AppPin.set(context, "482913");
        for (int i = 0; i < 4; i++) assertFalse(AppPin.verify(context, "000000"));
        // Four wrong tries in a row do not yet block the right PIN.
        assertTrue(AppPin.verify(context, "482913"));
        for (int i = 0; i < 5; i++) assertFalse(AppPin.verify(context, "000000"));
        // After five wrong tries even the correct PIN is refused with a wait message, so the
        // lockout is checked before the PIN is compared.
        assertEquals("Wait 30 seconds before trying again", message(IllegalArgumentException.class, () -> AppPin.verify(context, "482913")));
    }

    @Test public void secretsAreBoundToTheirNameAndPremiumNeedsAFreshEntitlementOfThisAccount() throws Exception {
        SecretBox.put(context, "account", new JSONObject().put("uid", "u1").toString());
        long now = System.currentTimeMillis();
        // The entitlement is unexpired and marked lifetime, yet it was last checked 73 hours ago
        // (73 × 3,600,000 ms). Premium must stay off because of that age alone.
        JSONObject entitlement = new JSONObject().put("uid", "u1").put("expires", now + 86_400_000L).put("lifetime", true).put("checked", now - 73 * 3_600_000L);
        SecretBox.put(context, "entitlement", entitlement.toString());
        assertFalse(PremiumAccess.active(context));
        // put changes the same JSONObject, so only checked and uid differ from the first case.
        // Fresh but issued to another account still does not count.
        SecretBox.put(context, "entitlement", entitlement.put("checked", now).put("uid", "u2").toString());
        assertFalse(PremiumAccess.active(context));
        // Raw encrypted text stored under "account", copied unchanged into the "entitlement" slot.
        String stored = context.getSharedPreferences("cloud_secrets", 0).getString("account", "");
        context.getSharedPreferences("cloud_secrets", 0).edit().putString("entitlement", stored).commit();
        // Decrypting a value under a different name fails with BadPaddingException, so sealed
        // values cannot be swapped between names.
        assertThrows(BadPaddingException.class, () -> SecretBox.get(context, "entitlement"));
    }

    @Test public void cloudErrorsBecomeReadableMessagesAndAnExpiringTokenIsRenewed() throws Exception {
        // The nanosecond clock gives each run a new email, so the first login is never refused as
        // a duplicate.
        String email = "rules" + System.nanoTime() + "@example.in", signUp = "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=host-firebase-key";
        AuthSession.emailLogin(context, email, "right-password", true);
        assertEquals("An account already exists with this email", cloud(signUp, null, new JSONObject().put("email", email).put("password", "right-password")));
        // The "x" prefix makes a different, unused email, so the failure comes from the weak
        // password rather than the existing account.
        assertEquals("Use a stronger password that meets the account password policy", cloud(signUp, null, new JSONObject().put("email", "x" + email).put("password", "abc")));
        assertEquals("Sign in again to continue", cloud("https://wellefen.localhost/entitlement", null, new JSONObject()));
        String token = AuthSession.token(context);
        assertEquals("Access is unavailable. Check your account and subscription", cloud("https://wellefen.localhost/admin/x", token, new JSONObject()));
        assertEquals("Service unavailable (404). Retry when connected", cloud("https://wellefen.localhost/x", token, new JSONObject()));
        // None of the failed calls above replaced the stored token.
        assertEquals(token, AuthSession.token(context));
        // Rewrites the stored account so that its token expires in 30 seconds. The next token()
        // call must fetch a new one instead of returning the old value.
        SecretBox.put(context, "account", AuthSession.current(context).put("expires", System.currentTimeMillis() + 30_000).toString());
        String renewed = AuthSession.token(context);
        assertNotEquals(token, renewed);
        AuthSession.signOut(context);
        // Once signed out, token() throws IllegalStateException rather than returning an empty
        // token.
        assertEquals("Sign in to continue", message(IllegalStateException.class, () -> AuthSession.token(context)));
    }

    @Test public void captureRunsOnlyWithCurrentConsentAndNotWhilePaused() {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        SmsSyncJob.schedule(context);
        // Without accepted consent, schedule queues nothing.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        CaptureControl.accept(context);
        SmsSyncJob.schedule(context);
        SmsSyncJob.scheduleNow(context);
        // After consent, the periodic and the immediate request are 2 separate pending jobs.
        assertEquals(2, jobs.getAllPendingJobs().size());
        CaptureControl.pause(context);
        // Pausing cancels every pending capture job, not just one.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        CaptureControl.accept(context);
        assertTrue(CaptureControl.enabled(context));
        // Acceptance is stored with a consent version. Resetting that version to 0 makes the
        // earlier acceptance no longer count.
        context.getSharedPreferences("settings", 0).edit().putInt("sms_consent_version", 0).commit();
        assertFalse(CaptureControl.enabled(context));
    }
}
