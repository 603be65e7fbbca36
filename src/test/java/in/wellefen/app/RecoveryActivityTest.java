/*
 * Tests of RecoveryActivity, started with extra "reason" set to "key". Retry starts InboxActivity
 * and finishes. Contact support starts a SENDTO mail intent. Restore asks for the password in a
 * dialog, opens the document picker, and once the picked file is restored on a worker thread
 * starts InboxActivity with the ledger location switched to a recovered database.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.HostSetup;

/** J47: the recovery screen that InboxActivity opens when the ledger cannot be opened. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    private RecoveryActivity open() {
        // Each test builds its own activity, so started intents from one test never show up in
        // another.
        return Robolectric.buildActivity(RecoveryActivity.class, new Intent(context, RecoveryActivity.class).putExtra("reason", "key")).setup().get();
    }

    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view containing the text is clicked, without the exact-label filter used
        // elsewhere.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void retryOpensTheInboxAgain() {
        RecoveryActivity activity = open();
        tap(activity, "Retry opening WelleFen");
        assertEquals(InboxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Retry both starts the inbox and finishes the recovery screen, so back does not return to
        // it.
        assertTrue(activity.isFinishing());
    }

    @Test public void contactSupportWritesAnEmail() {
        RecoveryActivity activity = open();
        tap(activity, "Contact support");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the action and the start of the mailto address are checked, not the subject or
        // body.
        assertTrue(mail.getData().toString().startsWith("mailto:support@help-desk.example"));
    }

    @Test public void restoresAnEncryptedBackupIntoAFreshLedger() throws Exception {
        File backup = new File(context.getCacheDir(), "ledger.backup");
        try (Ledger ledger = new Ledger(context)) {
            // 42,000 paise is the value read back from the recovered ledger at the end.
            ledger.addManual(42_000, System.currentTimeMillis(), "School fees", "Other", "UPI", "Me");
            BackupFiles.write(context, Uri.fromFile(backup), ledger, "correct horse battery", true);
        }
        RecoveryActivity activity = open();
        tap(activity, "Restore encrypted backup");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed password must be the one the backup was written with.
        editText(dialog.getWindow().getDecorView()).setText("correct horse battery");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the password leads to the document picker. Its intent is answered with the
        // backup's file URI.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The restore runs on the activity's worker thread and reports back on the main thread.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The wait above uses peek, which leaves the started intent in place, so getNext here
        // still returns it.
        assertEquals(InboxActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The database name changes to a "wellefen-recovered-" name, so the restore went into a
        // new ledger file.
        assertTrue(context.getSharedPreferences("ledger_location", 0).getString("database", "").startsWith("wellefen-recovered-"));
        try (Ledger restored = new Ledger(context)) {
            // A fresh Ledger opens the recovered database, whose first row is the 42,000 paise
            // payment.
            assertEquals(42_000, FeatureStore.rows(restored).get(0).paise);
        }
    }

    /**
     * Depth-first search through the view tree that returns the first EditText found, or null when
     * there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
