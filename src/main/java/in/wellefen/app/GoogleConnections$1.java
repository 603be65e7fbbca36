package in.wellefen.app;

import android.os.Bundle;

import y.j_2;

/**
 * Every sign-in outcome ends in a toast or in the sign-in work started here.
 */
class GoogleConnections$1 implements y.c_2<j_2, z.b> {
    final InboxActivity activity;

    @Override
    public final void onError(z.b error) {
        // Cancellation, no account on the device and any other error each show a different
        // message.
        if (error instanceof z.a) this.activity.toast("Google sign-in cancelled");
        else
            if (error instanceof z.d_2) this.activity.toast("Add a Google account in your phone settings, then try signing in again");
            else this.activity.toast("Google sign-in could not start. Update Google Play services and retry, or use email sign-in");
    }

    @Override
    public final void onResult(j_2 result) {
        try {
            d.o credential = result.a;
            // Only Google ID token credentials are accepted. Any other type throws into the catch
            // below and shows the generic retry message.
            if (!(credential instanceof y.g_2) || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.a)) throw new IllegalStateException("Choose a Google account to continue");
            String token = K0.c_2.g((Bundle) result.a.b_2).c;
            // Sign-in runs through work(). The account screen opens afterwards.
            MembershipScreens.work(this.activity, "Signing in", () -> {
                AuthSession.googleLogin(this.activity, token);
                return "Signed in";
            }, () -> MembershipScreens.account(this.activity));
        } catch (Exception ignored) { this.activity.toast("Could not use this Google credential. Try again"); }
    }

    public GoogleConnections$1(InboxActivity activity) { this.activity = activity; }
}
