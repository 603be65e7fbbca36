/*
 * Links the app to the Google Drive app-data scope and to Google sign-in. handleConnectResult
 * either launches a pending intent under DRIVE_REQUEST or goes straight to complete, which runs
 * the registration work and then the backups screen. connectDrive stores the account email and
 * sets the drive_connected flag. accessToken reuses that stored email to authorize on a worker
 * thread, and disconnect clears the same secrets and flags under the backup lock. signIn picks a
 * credential provider by Android version and passes the accepted Google credential to the sign-in
 * work.
 */
package in.wellefen.app;

import J0.j_2;
import J0.n_2;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.Preconditions;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

final class GoogleConnections {
    /**
     * Request code given with the authorization intent sender, so the returned activity result can
     * be matched to the Drive connection.
     */
    static final int DRIVE_REQUEST = 926;
    /**
     * The only scope ever requested: the app's own app-data folder in Drive, not the user's other
     * files.
     */
    static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";

    public static void connect(final InboxActivity activity) {
        // Without a ready premium cloud configuration, the user is sent to membership setup and no
        // authorization starts.
        if (!new CloudConfig(activity).premiumReady()) {
            MembershipScreens.setup(activity);
            return;
        }
        n_2 task = new C0.c_2(activity, new h0.m_2()).c(request());
        J0.l_2 executor = J0.f_2.a;
        // The same kind of DriveAccountTask is attached for both the success and the failure
        // outcome of the request, and each registration is followed by task.g().
        J0.h_2 onSuccess = new J0.h_2(executor, (J0.d_2) new DriveAccountTask(activity, 0));
        j_2 listeners = (j_2) task.d;
        listeners.d(onSuccess);
        J0.m_2.i(activity).j(onSuccess);
        task.g();
        J0.h_2 onFailure = new J0.h_2(executor, (J0.c_2) new DriveAccountTask(activity, 0));
        listeners.d(onFailure);
        J0.m_2.i(activity).j(onFailure);
        task.g();
    }

    static void handleConnectResult(h0.a result, InboxActivity activity) {
        try {
            PendingIntent intent = result.g;
            // A non-null pending intent is launched for a result under DRIVE_REQUEST; otherwise
            // the result is passed straight to complete.
            if (intent != null) {
                activity.startIntentSenderForResult(intent.getIntentSender(), DRIVE_REQUEST,
                        null, 0, 0, 0);
            } else {
                complete(activity, result);
            }
        } catch (Exception e) {
            activity.toast("Could not connect Google Drive. Retry");
        }
    }

    public static void disconnect(Context context) {
        // Holding CloudBackups.LOCK keeps other code synchronised on that lock from seeing the
        // job, secrets and flags half cleared.
        synchronized (CloudBackups.LOCK) {
            CloudBackupJob.cancel(context);
            SecretBox.remove(context, "drive_account");
            SecretBox.remove(context, "backup_password");
            // commit writes synchronously, so both flags are false before the lock is released;
            // automatic backups are switched off along with the connection.
            context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
                    .putBoolean("drive_connected", false).putBoolean("automatic", false).commit();
        }
    }

    public static void result(InboxActivity activity, int code, Intent data) {
        // Any code other than RESULT_OK, or missing data, is treated as not connected.
        if (code != Activity.RESULT_OK || data == null) {
            activity.toast("Google Drive was not connected");
            return;
        }
        try {
            // A null activity throws here and ends in the toast below instead of escaping.
            Preconditions.checkNotNull(activity);
            // The intent data is turned back into a result through the same client type used by
            // connect, and then it finishes like a direct grant.
            complete(activity, new C0.c_2(activity, new h0.m_2()).d(data));
        } catch (Exception e) {
            activity.toast("Google Drive was not connected. Try again");
        }
    }

    static void complete(InboxActivity activity, h0.a result) {
        // The registration work runs behind a "Connecting Google Drive" step, with the backups
        // screen passed as the follow-up action.
        MembershipScreens.work(activity, "Connecting Google Drive", new RegisterBatchTask(activity, result, 0),
                () -> MembershipScreens.backups(activity));
    }

    static void connectDrive(h0.a result, InboxActivity activity) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Requires result.c to be set and result.e to contain DRIVE_SCOPE; otherwise it throws
        // before any network request.
        if (result.c == null || !result.e.contains(DRIVE_SCOPE)) {
            throw new IllegalStateException("Drive app-data permission is required");
        }
        JSONObject about = CloudHttp.json("GET", "https://www.googleapis.com/drive/v3/about?"
                + "fields=user(emailAddress)", result.c, null);
        // getJSONObject and getString throw JSONException when user or emailAddress is missing, so
        // only an empty string needs the explicit check.
        String email = about.getJSONObject("user").getString("emailAddress");
        if (email.isEmpty()) {
            throw new IllegalStateException("Could not identify the backup account");
        }
        // The email is saved before drive_connected becomes true. accessToken later reads it back
        // under the same drive_account key.
        SecretBox.put(activity, "drive_account", email);
        activity.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit()
                .putBoolean("drive_connected", true).commit();
    }

    public static String accessToken(Context context) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String account = SecretBox.get(context, "drive_account");
        // An empty stored account, as left by disconnect, stops here before any authorization
        // request.
        if (account.isEmpty()) throw new IllegalStateException("Connect Google Drive first");
        List<Scope> scopes = Collections.singletonList(new Scope(DRIVE_SCOPE));
        Preconditions.checkArgument(scopes != null && !scopes.isEmpty(), "requestedScopes cannot be null or empty");
        // Unlike request(), this names the stored email as a com.google Account, so the
        // authorization targets that account.
        AuthorizationRequest request = new AuthorizationRequest(scopes, null, false, false,
                new Account(account, "com.google"), null, null, false, null, false, 0);
        n_2 task = new C0.c_2(context, new h0.m_2()).c(request);
        TimeUnit unit = TimeUnit.SECONDS;
        // The wait below blocks, so the main thread and the GoogleApiHandler thread are refused up
        // front.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        Looper looper = Looper.myLooper();
        if (looper != null && Objects.equals(looper.getThread().getName(), "GoogleApiHandler")) {
            throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
        }
        Preconditions.checkNotNull(task, "Task must not be null");
        Preconditions.checkNotNull(unit, "TimeUnit must not be null");
        boolean finished;
        // The completion flag is read under the task's lock. A task that has already finished is
        // answered at once, and a failed one is rethrown as ExecutionException.
        synchronized (task.b) {
            finished = task.a_2;
        }
        Object value;
        if (finished) {
            if (!task.e()) {
                throw new ExecutionException(task.c());
            }
            value = task.d();
        } else {
            // Block the worker thread until the authorization task completes
            m0.g_2 waiter = new m0.g_2(1);
            J0.k_2 executor = J0.f_2.b;
            task.b(executor, waiter);
            task.a(executor, waiter);
            J0.g_2 listener = new J0.g_2(executor, waiter);
            ((j_2) task.d).d(listener);
            task.g();
            // Waits at most 45 seconds; if no outcome arrives in that time, the call gives up with
            // a TimeoutException.
            if (!((CountDownLatch) waiter.b_2).await(45L, unit)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
            if (!task.e()) {
                throw new ExecutionException(task.c());
            }
            value = task.d();
        }
        h0.a result = (h0.a) value;
        // A result that still carries a pending intent, or lacks result.c, is rejected with a
        // message telling the user to reconnect Drive.
        if (result.g != null || result.c == null) {
            throw new IllegalStateException("Reconnect Google Drive to authorize backups");
        }
        return result.c;
    }

    public GoogleConnections() {}

    public static AuthorizationRequest request() {
        List<Scope> scopes = Collections.singletonList(new Scope(DRIVE_SCOPE));
        Preconditions.checkArgument(scopes != null && !scopes.isEmpty(), "requestedScopes cannot be null or empty");
        // The connect-time request for DRIVE_SCOPE sets no account, unlike the one built in
        // accessToken.
        return new AuthorizationRequest(scopes, null, false, false, null, null, null, false, null, false, 0);
    }

    public static void signIn(final InboxActivity activity) {
        CloudConfig config = new CloudConfig(activity);
        // Without a ready Google sign-in configuration, the user is sent to membership setup
        // instead.
        if (!config.googleSignInReady()) { MembershipScreens.setup(activity); return; }
        // The configured web client value is the single option in the credential request.
        K0.a option = new K0.a(config.webClient); ArrayList<K0.a> options = new ArrayList<>(); options.add(option);
        List optionList = CollectionsKt.toList(options); y.i_2 request = new y.i_2(optionList);
        UiThreadExecutor executor = new UiThreadExecutor(activity);
        y.c_2<y.j_2, z.b> callback = new y.c_2<>() {
            @Override
            public final void onError(z.b error) {
                // Maps the error type to a toast: z.a gives the cancelled message, z.d_2 the
                // add-an-account hint, and any other type the generic retry advice.
                if (error instanceof z.a) activity.toast("Google sign-in cancelled");
                else
                    if (error instanceof z.d_2) activity.toast("Add a Google account in your phone settings, then try signing in again");
                    else activity.toast("Google sign-in could not start. Update Google Play services and retry, or use email sign-in");
            }

            @Override
            public final void onResult(y.j_2 result) {
                try {
                    d.o credential = result.a;
                    // Only a y.g_2 credential with the Google ID token type string is accepted;
                    // anything else throws and ends in the toast below.
                    if (!(credential instanceof y.g_2) || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.a)) throw new IllegalStateException("Choose a Google account to continue");
                    String token = K0.c_2.g((Bundle) result.a.b_2).c;
                    // The extracted string goes to RegisterBatchTask variant 1 under a "Signing
                    // in" step, with the account screen as the follow-up.
                    MembershipScreens.work(activity, "Signing in", new RegisterBatchTask(activity, token, 1),
                            () -> MembershipScreens.account(activity));
                } catch (Exception ignored) { activity.toast("Could not use this Google credential. Try again"); }
            }
        };
        m0.g_2 manager = new m0.g_2(activity);
        y.d_2 provider;
        if (request.equals("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")) {
            provider = manager.j();
        } else {
            for (K0.a entry : (List<K0.a>) optionList) {}
            int sdk = Build.VERSION.SDK_INT;
            // On API 34 and up, the framework provider is used when isAvailableOnDevice is true,
            // and manager.j() otherwise; API 33 and below always use manager.j().
            if (sdk >= 34) {
                y.f_2 frameworkProvider = new y.f_2((InboxActivity) manager.b_2);
                provider = frameworkProvider;
                if (!frameworkProvider.isAvailableOnDevice()) provider = null;
                if (provider == null) provider = manager.j();
            } else if (sdk <= 33) {
                provider = manager.j();
            } else {
                provider = null;
            }
        }
        // With no provider, the error goes to the callback's onError, so the user still sees a
        // toast.
        if (provider == null) {
            callback.onError(new B.b("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", 3));
            return;
        }
        provider.onGetCredential(activity, request, null, executor, callback);
    }
}
