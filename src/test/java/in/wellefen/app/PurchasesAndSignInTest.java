/*
 * Tests of the Premium screen's purchase buttons and of Google sign-in from the welcome dialog.
 * premium() signs in, marks the welcome as seen, starts the main screen, taps Premium and returns
 * that dialog's root for later taps. Tests that assign T.d_2.owned do so before opening Premium.
 * Each outcome is read from the latest toast through awaitToast, and where PremiumAccess.active is
 * checked it stays false.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J40 paid plans and restore purchases (Play billing stand-in), J38 Google sign-in from the welcome. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndSignInTest {
    /**
     * The same message is expected for both See paid plans and Restore purchases.
     */
    private static final String UNAVAILABLE = "Google Play billing is unavailable. Install the Play test release and retry";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    /** Taps the view whose text is exactly text under root, then lets the main thread run. */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches part of the text, ignoring case, so tapping "Premium" would
        // also find "WelleFen Premium". Only exact labels are kept.
        found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String expected) throws InterruptedException {
        // Polls up to 200 × 50 ms = 10 s, idling the main looper each time. The final assert then
        // reports the last toast seen.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** A user signed in with a verified email opens Premium from the main screen; returns the Premium screen's root view. */
    private View premium() throws Exception {
        // A random address gives every call a new account.
        AuthSession.googleLogin(context, host.cloud.Identity.googleIdToken(UUID.randomUUID() + "@gmail.com"));
        // The sign-in test below leaves this flag unset and gets the welcome dialog. Setting it
        // lets the main screen's Premium button be tapped directly.
        context.getSharedPreferences("membership", Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        tap(activity.getWindow().getDecorView(), "Premium");
        // Premium opens as a dialog, so later taps search the latest dialog's window.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test public void withoutPlayBillingPlansAndRestoreShowTheUnavailableMessage() throws Exception {
        View premium = premium();
        tap(premium, "See paid plans");
        awaitToast(UNAVAILABLE);
        // Reset so the second wait cannot be satisfied by the first toast, which has the same
        // text.
        ShadowToast.reset();
        tap(premium, "Restore purchases");
        awaitToast(UNAVAILABLE);
        assertFalse(PremiumAccess.active(context));
    }

    @Test public void aPaidPurchaseGoesToTheBackendWhichRefusesIt() throws Exception {
        // A purchase with a product and token but no purchaseState. Restore must end in the
        // refusal toast.
        T.d_2.owned = List.of(new Purchase("{\"productId\":\"wellefen_premium\",\"purchaseToken\":\"play-1\"}", "signed"));
        tap(premium(), "Restore purchases");
        awaitToast("Access is unavailable. Check your account and subscription");
        assertFalse(PremiumAccess.active(context));
    }

    @Test public void aPendingPaymentIsNotVerifiedYet() throws Exception {
        // The same purchase with purchaseState 4 must give the pending-payment toast.
        T.d_2.owned = List.of(new Purchase("{\"productId\":\"wellefen_premium\",\"purchaseToken\":\"play-2\",\"purchaseState\":4}", "signed"));
        tap(premium(), "Restore purchases");
        awaitToast("Payment is pending. Premium activates after payment completes");
    }

    @Test public void googleSignInWithoutACredentialProviderShowsTheAppsError() throws Exception {
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // Lets the welcome dialog be shown, since it is where "Continue with Google" is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue with Google");
        awaitToast("Google sign-in could not start. Update Google Play services and retry, or use email sign-in");
        // The failed start leaves the user signed out.
        assertFalse(AuthSession.signedIn(activity));
    }
}
