/*
 * Drives InboxActivity through its menus and dialogs as a user would, using helpers that find
 * views by text. tap acts on a list item in the newest dialog, or else on a button or text. type
 * fills the first visible field with a given hint, and toast waits for the toast a tap produced.
 * The static toasts counter links tap and toast: tap records the toast count, and toast polls the
 * main looper until a newer toast appears. Dialogs are searched newest first, so a label repeated
 * across screens resolves to the top one.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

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

/** Accounts, Premium and Drive against the host's identity, backend and Drive stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    /**
     * Toast count at the last tap or the last checked toast; toast() waits for the count to rise
     * above it.
     */
    private static int toasts;

    @Before public void host() { HostSetup.install(); }

    /** J37: create an account, mails, sign out and in, delete it. */
    @Test public void emailAccountAsANewUser() throws Exception {
        InboxActivity app = start();
        // nanoTime makes the address unique, so account creation does not collide with one made by
        // an earlier run.
        String email = "new" + System.nanoTime() + "@example.in";
        tap(app, "Account and backup");
        tap(app, "Create an account");
        type(app, "Email", email);
        type(app, "Password (8+ characters)", "right-password");
        tap(app, "Create account");
        toast(app, "Account created. Check your email, or use Verify email to resend the link");
        assertNotNull("account shown", find(app, email));
        tap(app, "Send verification email");
        toast(app, "Check your email for the verification link");
        // The same label is tapped twice: the second tap hits the newest screen showing it, which
        // tap searches first.
        tap(app, "Sign out");
        tap(app, "Sign out");
        toast(app, "Signed out");
        signIn(app, email, "wrong-password", "Email or password is incorrect");
        tap(app, "Sign in with email");
        type(app, "Email", email);
        // The reply does not reveal whether the account exists.
        tap(app, "Forgot password?");
        toast(app, "If this account exists, a reset email has been sent");
        signIn(app, email, "right-password", "Signed in");
        // Dialogs are closed so the account menu opens from the main screen.
        closeAll();
        tap(app, "Account and backup");
        tap(app, "Delete online account");
        type(app, "Type DELETE", "DELETE");
        tap(app, "Delete account");
        toast(app, "Online account deleted");
        // After deletion, the right password gets the same reply as a wrong one.
        signIn(app, email, "right-password", "Email or password is incorrect");
    }

    /** J40 and J39: for a verified account Premium stays inactive, a coupon is refused, Drive connects, backup asks for Premium. */
    @Test public void premiumIsRefusedAndDriveConnects() throws Exception {
        // Signing in before the activity is built makes the screen open already signed in.
        AuthSession.googleLogin(RuntimeEnvironment.getApplication(), host.cloud.Identity.googleIdToken("premium" + System.nanoTime() + "@gmail.com"));
        InboxActivity app = start();
        // A device account of the Google type gives the Drive connection an account to pick.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        tap(app, "Premium");
        tap(app, "Activate offer / Refresh membership");
        toast(app, "WelleFen Free");
        tap(app, "Redeem a Premium coupon");
        type(app, "Premium coupon code", "LAUNCH-2025");
        tap(app, "Redeem");
        toast(app, "Access is unavailable. Check your account and subscription");
        closeAll();
        tap(app, "Account and backup");
        tap(app, "Backup and recovery");
        tap(app, "Connect Google Drive");
        toast(app, "Google Drive connected");
        assertNotNull("Drive shown as connected", find(app, "Reconnect Google Drive"));
        tap(app, "Back up now");
        toast(app, "An active Premium plan is required");
    }

    static InboxActivity start() {
        // setup runs the activity through its start-up lifecycle; idle then runs posted work, and
        // closeAll clears start-up dialogs so each test begins at the main screen.
        InboxActivity app = Robolectric.buildActivity(InboxActivity.class).setup().get();
        idle();
        closeAll();
        return app;
    }

    static void signIn(InboxActivity app, String email, String password, String expected) throws Exception {
        // Dialogs are closed first so the account menu is reached from the main screen whatever
        // was open.
        closeAll();
        tap(app, "Account and backup");
        tap(app, "Sign in with email");
        type(app, "Email", email);
        type(app, "Password (8+ characters)", password);
        tap(app, "Sign in");
        toast(app, expected);
    }

    static void idle() {
        // Runs every task queued on the main looper, including those posted by background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dismisses every open dialog, as Back would. */
    static void closeAll() {
        // The shown list also holds dialogs already dismissed, which the isShowing check skips.
        // The idle afterwards runs the dismiss callbacks.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialog.dismiss();
        idle();
    }

    private static List<View> screens(InboxActivity app) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are kept in the order shown, so walking backwards puts the newest first. The
        // activity's own window is always added last.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(app.getWindow().getDecorView());
        return roots;
    }

    private static TextView find(View view, String text, Class<? extends TextView> type) {
        // Depth-first; only shown views match, and the text must be equal in full.
        if (type.isInstance(view) && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, type);
            if (found != null) return found;
        }
        return null;
    }

    /** The newest screen's button with this text, else any text view with it. */
    static TextView find(InboxActivity app, String text) {
        // Buttons on every screen are tried before any text view. For example, a button with the
        // text on the main screen wins over a plain label with it in a dialog. Button extends
        // TextView, so the second pass can still return a button.
        for (Class<? extends TextView> type : List.of(Button.class, TextView.class))
            for (View root : screens(app)) {
                TextView found = find(root, text, type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps a list item or else a button of the newest screen that shows the text. */
    static void tap(InboxActivity app, String text) {
        // The count is taken before acting, so the matching toast() only accepts toasts raised by
        // this tap.
        toasts = ShadowToast.shownToastCount();
        boolean tapped = false;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && !tapped; i--) {
            // Skips closed dialogs, dialogs that are not AlertDialogs, and alert dialogs without a
            // list.
            if (!dialogs.get(i).isShowing() || !(dialogs.get(i) instanceof AlertDialog) || ((AlertDialog) dialogs.get(i)).getListView() == null) continue;
            ListAdapter items = ((AlertDialog) dialogs.get(i)).getListView().getAdapter();
            for (int item = 0; item < items.getCount() && !tapped; item++)
                if (items.getItem(item).toString().equals(text)) {
                    shadowOf((AlertDialog) dialogs.get(i)).clickOnItem(item);
                    tapped = true;
                }
        }
        // The view search runs only when no list item matched.
        TextView view = tapped ? null : find(app, text);
        assertTrue(text + " is on screen", tapped || view != null);
        if (view != null) view.performClick();
        // Runs the work the click posted before the next step.
        idle();
    }

    static void type(InboxActivity app, String hint, String text) {
        // Screens are searched newest first; within the first screen that has a match, the first
        // visible field in depth-first order is filled.
        for (View root : screens(app)) {
            List<View> fields = new ArrayList<>();
            collectFields(root, hint, fields);
            if (!fields.isEmpty()) {
                ((EditText) fields.get(0)).setText(text);
                return;
            }
        }
        throw new AssertionError("No field " + hint);
    }

    private static void collectFields(View view, String hint, List<View> fields) {
        // String.valueOf turns a missing hint into "null" instead of throwing.
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) fields.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), hint, fields);
    }

    /** Waits for the background work of the last tap to end with this message. */
    static void toast(InboxActivity app, String expected) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds, idling the main looper so results posted back
        // from background work are delivered.
        long end = System.currentTimeMillis() + 60_000;
        while (ShadowToast.shownToastCount() <= toasts && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        // After a timeout this compares whatever toast came last, so the failure shows the text
        // actually seen.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // Resets the baseline, so a later toast call waits for yet another toast.
        toasts = ShadowToast.shownToastCount();
    }
}
