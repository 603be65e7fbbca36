/*
 * Tests that open the privacy dialog from the main screen's Settings menu by item position, then
 * tap buttons by exact label. One test checks that the dialog shows the text from
 * PrivacyCenter.text and the policy title. The other clears a one-payment ledger, confirms, waits
 * for the worker's toast, then checks the ledger is empty and SMS capture is paused.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J30 privacy centre and J31 clear ledger, reached from the main screen's Settings. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    /** Settings › Safety and backup › Privacy on a freshly started main screen. */
    private AlertDialog openPrivacy() {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ArrayList<View> settings = new ArrayList<>();
        // Settings is found by content description, not text, and the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(settings, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        settings.get(0).performClick();
        // Items 3 and then 4 are positions in the two menus. Reordering either menu sends these
        // clicks to other entries.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        // Lets the last click's dialog be shown so it is the latest dialog returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The policy text also names the buttons, so only an exact label counts.
        found.removeIf(view -> !text.equals(((android.widget.TextView) view).getText().toString()));
        // get(0) throws when no view carries the exact label, so a missing button fails at the
        // tap.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void showsThePolicyText() throws Exception {
        AlertDialog privacy = openPrivacy();
        List<String> texts = new ArrayList<>();
        // StartTest.collect gathers the texts shown under the dialog's view tree.
        StartTest.collect(privacy.getWindow().getDecorView(), texts);
        // The collected texts are the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(texts.toString(), texts.contains(PrivacyCenter.text(context)));
        assertTrue(texts.contains("WelleFen privacy policy"));
    }

    @Test public void clearLedgerEmptiesTheLedgerAndPausesCapture() throws Exception {
        // One payment gives the clear something to remove.
        try (Ledger ledger = new Ledger(context)) { ledger.addManual(9_900, System.currentTimeMillis(), "Milk", "Groceries", "Cash", "Me"); }
        tap(openPrivacy(), "Clear ledger");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear runs on the activity's worker thread and reports back on the main thread.
        for (int i = 0; i < 200 && !"Ledger cleared. SMS capture is paused.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            // Waits up to 200 × 50 ms = 10 s, idling the main looper so the posted toast can
            // appear.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ledger cleared. SMS capture is paused.", ShadowToast.getTextOfLatestToast());
        try (Ledger ledger = new Ledger(context)) { assertEquals(0, FeatureStore.rows(ledger).size()); }
        // Clearing also sets sms_capture_paused, which is the "capture is paused" half of the
        // toast.
        assertTrue(context.getSharedPreferences("settings", 0).getBoolean("sms_capture_paused", false));
    }
}
