/*
 * Robolectric tests of the help pages. They cover the header Help button, the "?" on titled
 * dialogs, search and page actions, help shown over the unlock prompt, the contact-support mail,
 * diagnostics export, and the one-time quick-start offer. The static helpers are also used by
 * other tests: tap clicks an exact visible match and idles the main looper, latest and texts read
 * the top dialog, await polls worker results, shows looks only in the activity's list, and field
 * finds the first EditText. Setup here stores no welcome flags, so each test sets any it needs.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J35 Help: header Help, the "?" of titled dialogs, search, contact support, diagnostics, welcome. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {
    @Before public void host() { HostSetup.install(); }

    /** Clicks the first view showing the text, or described by it, and lets the main thread run. */
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Invisible views and partial matches are dropped. The compared value is a TextView's
        // non-empty text, or else the content description.
        found.removeIf(view -> view.getVisibility() != View.VISIBLE || !text.equals(String.valueOf(view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0 ? ((android.widget.TextView) view).getText() : view.getContentDescription())));
        // Clicks the match itself, unlike FilesAndLooksTest.tap, so the matching view must carry
        // the listener. idle runs only tasks due now, not delayed ones.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static List<String> texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        StartTest.collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Lets the activity's worker threads finish, running what they post back, delayed posts included. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each sleeping 50 ms and advancing the looper 50 ms, which is about ten
        // seconds at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
        assertTrue(done.getAsBoolean());
    }

    /** The footer list under the payments, where sections draw their content. */
    static boolean shows(InboxActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only activity.list, so text shown in dialogs or the header does not count.
        activity.list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    static EditText field(View view) {
        // Depth-first; returns the first EditText found, or null when the tree has none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void helpShowsTheSectionPageAndTheBudgetDialogsQuestionMarkTheBudgetsPage() throws Exception {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        tap(activity.getWindow().getDecorView(), "Help");
        // The header Help button is expected to open the page whose text is PAGES[1][1].
        assertTrue(texts(latest()).contains(HelpCenter.PAGES[1][1]));
        tap(activity.getWindow().getDecorView(), "Budgets");
        // The budget section draws into the list after background work, so the test polls for its
        // button.
        await(() -> shows(activity, "Set monthly budget"));
        tap(activity.list, "Set monthly budget");
        tap(latest().getWindow().getDecorView(), "?");
        // The first collected text of a help page is its title, here Budgets, and its body is
        // PAGES[5][1].
        assertEquals("Budgets", texts(latest()).get(0));
        assertTrue(texts(latest()).contains(HelpCenter.PAGES[5][1]));
    }

    @Test public void searchFindsTheBackupPageWhoseActionOpensTheBackupScreen() {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        tap(activity.getWindow().getDecorView(), "Help");
        // The page's negative button leads to the help home, which holds the search field.
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View home = latest().getWindow().getDecorView();
        field(home).setText("backup");
        tap(home, "Search");
        tap(home, "Backup and restore");
        // The neutral button runs the page's action, which opens the backup screen.
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(latest()).contains("Keep your history recoverable"));
    }

    /** Help shown over the unlock prompt opens no screen; once unlocked its screens open again. */
    @Test public void helpOverTheUnlockPromptOpensNoScreenUntilUnlocked() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("membership", 0).edit().putBoolean("welcomed", true).commit();
        // With app_lock on and a PIN set, starting the activity shows the unlock prompt as the
        // latest dialog.
        context.getSharedPreferences("settings", 0).edit().putBoolean("tutorial_offered_v17", true).putBoolean("app_lock", true).commit();
        AppPin.set(context, "482913");
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        AlertDialog prompt = latest();
        tap(prompt.getWindow().getDecorView(), "?");
        assertEquals("Privacy and security", texts(latest()).get(0));
        // The dialog count is taken so the check below can show that the page action opened
        // nothing while the app is locked.
        int shown = ShadowDialog.getShownDialogs().size();
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        field(prompt.getWindow().getDecorView()).setText("482913");
        // The correct PIN unlocks the app, after which page 14's action opens its Privacy screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HelpCenter.page(activity, 14, false);
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Privacy", texts(latest()).get(0));
    }

    @Test public void contactSupportMailsTheSupportAddress() {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        activity.settings();
        // Items are picked by position, so reordering the settings groups or their items changes
        // what this test opens.
        shadowOf(latest()).clickOnItem(4);
        shadowOf(latest()).clickOnItem(2);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent must address BuildOptions.SUPPORT_EMAIL and carry a subject query.
        assertTrue(mail.getData().toString().startsWith("mailto:" + BuildOptions.SUPPORT_EMAIL + "?subject="));
    }

    @Test public void exportDiagnosticsFromHelpWritesTheDiagnosticsText() throws Exception {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        HelpCenter.page(activity, 0, false);
        tap(latest().getWindow().getDecorView(), "Export diagnostics");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // Registering an output stream for this content Uri captures everything the app writes to
        // it in memory.
        Uri file = Uri.parse("content://documents/WelleFen-diagnostics.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> "Diagnostics saved. Review the file before sharing.".equals(ShadowToast.getTextOfLatestToast()));
        String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
        // Only the part before the first "Generated" in Diagnostics.text is compared with the
        // file's start.
        assertTrue(text, text.startsWith(Diagnostics.text(activity).substring(0, Diagnostics.text(activity).indexOf("Generated"))));
    }

    @Test public void welcomeOffersTheQuickStartOnceToAlreadyWelcomedUsers() {
        // Welcomed is set but the quick-start key is not, so the welcome offering the quick start
        // appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("membership", 0).edit().putBoolean("welcomed", true).commit();
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).setup();
        AlertDialog welcome = latest();
        assertTrue(texts(welcome).contains("Welcome to WelleFen"));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer is expected to open a page titled Inbox.
        assertEquals("Inbox", texts(latest()).get(0));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After pause and resume, exactly one welcome dialog has ever been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> texts((AlertDialog) dialog).contains("Welcome to WelleFen")).count());
    }
}
