/*
 * Static wrappers around platform ActivityOptions and CredentialManager calls, so callers can set
 * each piece with one call. A credential request is assembled in order: buildGoogleIdOption makes
 * an option builder from its type string and two bundles, and requireSystemProvider can mark it.
 * newRequestBuilder starts the request, and addOption adds each built option to it. The caller
 * then builds the request and passes it to getCredential, which sends the outcome to the receiver
 * on the given executor.
 */
package billing;

import android.app.ActivityOptions;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialRequest;
import android.os.Bundle;
import android.os.OutcomeReceiver;

import in.wellefen.app.InboxActivity;
import in.wellefen.app.UiThreadExecutor;

public abstract class CredentialUtils {

    public static ActivityOptions preferBackgroundStart(ActivityOptions in) {
        // Passes the raw mode value 3, where allowBackgroundStart below uses a named constant;
        // both return the options so calls can be chained.
        return in.setPendingIntentBackgroundActivityStartMode(3);
    }

    public static CredentialOption.Builder requireSystemProvider(CredentialOption.Builder in) {
        return in.setIsSystemProviderRequired(true);
    }

    public static CredentialOption.Builder buildGoogleIdOption(Bundle data, Bundle requestData) {
        // The first argument is the credential type string, and the two bundles carry the option's
        // data and request data unchanged.
        return new CredentialOption.Builder(
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
                data,
                requestData);
    }

    public static GetCredentialRequest.Builder newRequestBuilder(Bundle data) {
        return new GetCredentialRequest.Builder(data);
    }

    public static void addOption(GetCredentialRequest.Builder builder, CredentialOption option) {
        builder.addCredentialOption(option);
    }

    public static void getCredential(
            CredentialManager credentialManager,
            InboxActivity context,
            GetCredentialRequest request,
            UiThreadExecutor executor,
            OutcomeReceiver receiver) {
        // The cancellation signal is null, so the request can't be cancelled through this call.
        credentialManager.getCredential(context, request, null, executor,  receiver);
    }

    public static ActivityOptions allowBackgroundStart(ActivityOptions in) {
        return in.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    public static void doNothing() {
    }

    public static void doNothingOnce() {
    }
}
