/*
 * Keeps the signed-in account session behind the app's online features: email or Google sign-in,
 * sign-up, token refresh, profile lookup, verification and reset emails, account deletion and
 * sign-out. The session is one JSON object stored through SecretBox under "account". save writes
 * it after a login, token rewrites it on refresh, refreshProfile adds email_verified and
 * profile_checked, and signOut clears it. Every read goes through current, and writes to the
 * stored object are serialized on LOCK. Identity-toolkit calls build their URL with authUrl, which
 * fails until CloudConfig reports accounts ready.
 */
package in.wellefen.app;

import android.content.Context;
import android.util.Patterns;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AuthSession {
    /**
     * Guards the stored "account" JSON so that its read-modify-write steps in token,
     * refreshProfile, save and signOut do not interleave and lose a refreshed token or profile
     * field.
     */
    private static final Object LOCK = new Object();

    public AuthSession() {}

    /**
     * Appends the toolkit method name and the configured API key. If accounts are not ready, it
     * throws instead, so every caller fails before any network request is made.
     */
    private static String authUrl(Context context, String method) {
        CloudConfig config = new CloudConfig(context);
        if (!config.accountsReady()) {
            throw new IllegalStateException("Online accounts will open after publisher setup. Your local ledger works now");
        }
        return "https://identitytoolkit.googleapis.com/v1/accounts:" + method + "?key=" + config.apiKey;
    }

    public static String token(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return token(context, false);
    }

    /**
     * Returns the stored ID token and refreshes it first when needed, holding LOCK throughout so
     * that concurrent callers do not both spend the same refresh token.
     */
    public static String token(Context context, boolean forceRefresh) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject current = current(context);
            // An empty uid means no session, so there is no refresh token to use.
            if (current.optString("uid").isEmpty()) throw new IllegalStateException("Sign in to continue");
            // Refresh when forced or when the token expires within a minute.
            if (forceRefresh || current.optLong("expires") <= System.currentTimeMillis() + 60_000) {
                CloudConfig config = new CloudConfig(context);
                String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(current.getString("refresh"), "UTF-8");
                JSONObject data = new JSONObject(new String(CloudHttp.bytes("POST", "https://securetoken.googleapis.com/v1/token?key=" + config.apiKey, null, "application/x-www-form-urlencoded", body.getBytes("UTF-8"), 64_000), "UTF-8"));
                // The new expiry is counted from the local clock. For example, expires_in 3600
                // gives now plus 3,600,000 ms. The rotated refresh token replaces the old one.
                current.put("token", data.getString("id_token")).put("refresh", data.getString("refresh_token")).put("expires", System.currentTimeMillis() + data.getLong("expires_in") * 1_000L);
                SecretBox.put(context, "account", current.toString());
            }
            return current.getString("token");
        }
    }

    /**
     * Falls back to an empty object when nothing is stored or the stored text cannot be read or
     * parsed, so callers see a signed-out state rather than an exception.
     */
    public static JSONObject current(Context context) {
        try {
            String raw = SecretBox.get(context, "account");
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static void delete(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudConfig config = new CloudConfig(context);
        // With no custom endpoint, the toolkit delete call needs a freshly forced token. Otherwise
        // the publisher endpoint receives the current token as its third argument and an empty
        // body.
        if (config.endpoint.isEmpty()) CloudHttp.json("POST", authUrl(context, "delete"), null, new JSONObject().put("idToken", token(context, true)));
        else CloudHttp.json("POST", config.endpoint + "/account/delete", token(context, false), new JSONObject());
        // Local sign-out runs only after the remote delete returned without throwing.
        signOut(context);
    }

    public static String email(Context context) { return current(context).optString("email"); }

    public static void emailLogin(Context context, String email, String password, boolean create) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Checks the input before any request is made: the address must match the platform email
        // pattern, and the password needs 8 or more characters.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.length() < 8) throw new IllegalArgumentException("Enter a valid email and a password of at least 8 characters");
        JSONObject body = new JSONObject().put("email", email).put("password", password).put("returnSecureToken", true);
        save(context, CloudHttp.json("POST", authUrl(context, create ? "signUp" : "signInWithPassword"), null, body));
        // A failed verification email after sign-up does not undo the new account. Instead it sets
        // verify_email_again in the "cloud" preferences, which refreshProfile clears once the
        // address is verified.
        if (create) try { verifyEmail(context); } catch (Exception ignored) { context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putBoolean("verify_email_again", true).apply(); }
    }

    public static boolean emailVerified(Context context) { return current(context).optBoolean("email_verified", false); }

    public static void googleLogin(Context context, String idToken) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudConfig config = new CloudConfig(context);
        // Exchanges a Google ID token through signInWithIdp. requestUri is derived from the
        // configured project name.
        JSONObject body = new JSONObject().put("requestUri", "https://" + config.project + ".firebaseapp.com").put("postBody", "id_token=" + URLEncoder.encode(idToken, "UTF-8") + "&providerId=google.com").put("returnSecureToken", true).put("returnIdpCredential", true);
        save(context, CloudHttp.json("POST", authUrl(context, "signInWithIdp"), null, body));
    }

    public static void refreshProfile(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String uid = uid(context); if (uid.isEmpty()) return;
        // Forces a token refresh so the lookup runs with a current token. Only the first returned
        // user is read, and an empty array throws JSONException.
        JSONArray users = CloudHttp.json("POST", authUrl(context, "lookup"), null, new JSONObject().put("idToken", token(context, true))).getJSONArray("users");
        JSONObject user = users.getJSONObject(0);
        synchronized (LOCK) {
            // Rejects the result if a sign-out or account switch happened during the network call,
            // or if the server answered for a different user.
            if (!uid.equals(uid(context)) || !uid.equals(user.getString("localId"))) throw new IllegalStateException("Account changed. Retry");
            JSONObject current = current(context);
            // Keeps the stored email when the server omits one. A missing emailVerified counts as
            // unverified.
            current.put("email", user.optString("email", current.optString("email"))).put("email_verified", user.optBoolean("emailVerified", false)).put("profile_checked", System.currentTimeMillis());
            SecretBox.put(context, "account", current.toString());
        }
        if (emailVerified(context)) context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().remove("verify_email_again").apply();
    }

    /**
     * Needs no session, only a valid-looking address and ready accounts.
     */
    public static void reset(Context context, String email) throws IOException, JSONException {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw new IllegalArgumentException("Enter a valid email");
        CloudHttp.json("POST", authUrl(context, "sendOobCode"), null, new JSONObject().put("requestType", "PASSWORD_RESET").put("email", email));
    }
    private static void save(Context context, JSONObject data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            String previous = uid(context); String next = data.getString("localId");
            // Re-login as the same uid is allowed and overwrites the tokens. A different uid is
            // refused until signOut empties the store.
            if (!previous.isEmpty() && !previous.equals(next)) throw new IllegalStateException("Sign out before switching accounts");
            // Writes a fresh object, so email_verified and profile_checked are dropped until the
            // next refreshProfile. A missing expiresIn defaults to 3600 seconds, which is now plus
            // 3,600,000 ms.
            SecretBox.put(context, "account", new JSONObject().put("uid", next).put("email", data.optString("email")).put("token", data.getString("idToken")).put("refresh", data.getString("refreshToken")).put("expires", System.currentTimeMillis() + data.optLong("expiresIn", 3_600) * 1_000L).toString());
        }
    }

    public static void signOut(Context context) {
        // Takes CloudBackups.LOCK before LOCK, so code synchronized on CloudBackups.LOCK cannot
        // run between clearing the secrets, clearing the preferences and cancelling the backup
        // job.
        synchronized (CloudBackups.LOCK) {
            synchronized (LOCK) { SecretBox.clear(context); }
            // Uses commit so the "cloud" preferences are cleared before the job is cancelled and
            // the method returns.
            context.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().clear().commit();
            CloudBackupJob.cancel(context);
        }
    }
    public static boolean signedIn(Context context) { return !current(context).optString("uid").isEmpty(); }
    public static String uid(Context context) { return current(context).optString("uid"); }

    public static void verifyEmail(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Refreshes the profile first, so no email is sent to an address that is already verified.
        // It returns silently when nobody is signed in, but the send step then throws.
        refreshProfile(context); if (emailVerified(context)) return;
        CloudHttp.json("POST", authUrl(context, "sendOobCode"), null, new JSONObject().put("requestType", "VERIFY_EMAIL").put("idToken", token(context)));
    }

}
