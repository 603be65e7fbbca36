/*
 * Stand-in for the identity service (identitytoolkit.googleapis.com accounts and
 * securetoken.googleapis.com token refresh) that AuthSession calls. Accounts and tokens are kept
 * in memory; errors carry the service's messages that CloudHttp maps.
 */
package host.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps accounts and tokens in memory and answers the identity service's account and token-refresh
 * calls by the method name after "/v1/accounts:"; each sign-in goes through session(), which maps
 * fresh random ID and refresh tokens to the uid, and uid() resolves an ID token for Backend.
 * Unlike the real service, ID tokens never expire here, though "expiresIn" says 3600, and
 * sendOobCode sends no email. signInWithIdp reads only the id_token in postBody and accepts only
 * tokens handed out by googleIdToken.
 */
public final class Identity {
    /** uid → {localId, email, password, emailVerified}. */
    private static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> ID_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();
    /** Google ID tokens that the sign-in stand-in was given, → the Google account's email. */
    private static final Map<String, String> GOOGLE = new ConcurrentHashMap<>();

    private Identity() {}

    /** A Google ID token for the Google account with this email, as Google sign-in hands it out. */
    public static String googleIdToken(String email) {
        String token = "google-" + UUID.randomUUID();
        GOOGLE.put(token, email);
        return token;
    }

    /** The uid an ID token belongs to, or null when the token or its account is unknown. */
    static String uid(String idToken) {
        String uid = ID_TOKENS.get(idToken);
        return uid != null && ACCOUNTS.containsKey(uid) ? uid : null;
    }

    static boolean verified(String uid) {
        JSONObject account = ACCOUNTS.get(uid);
        return account != null && account.optBoolean("emailVerified");
    }

    static void delete(String uid) {
        ACCOUNTS.remove(uid);
    }

    private static JSONObject byEmail(String email) {
        for (JSONObject account : ACCOUNTS.values()) if (account.optString("email").equals(email)) return account;
        return null;
    }

    private static JSONObject signedIn(JSONObject in) throws Exception {
        String uid = uid(in.optString("idToken"));
        if (uid == null) throw CloudServers.google(400, "INVALID_ID_TOKEN");
        return ACCOUNTS.get(uid);
    }

    private static JSONObject session(JSONObject account) throws Exception {
        String uid = account.getString("localId"), idToken = "id-" + UUID.randomUUID(), refresh = "refresh-" + UUID.randomUUID();
        ID_TOKENS.put(idToken, uid);
        REFRESH_TOKENS.put(refresh, uid);
        return new JSONObject().put("localId", uid).put("email", account.getString("email"))
                .put("idToken", idToken).put("refreshToken", refresh).put("expiresIn", "3600");
    }

    private static JSONObject create(String email, String password, boolean verified) throws Exception {
        JSONObject account = new JSONObject().put("localId", UUID.randomUUID().toString().replace("-", ""))
                .put("email", email).put("password", password).put("emailVerified", verified);
        ACCOUNTS.put(account.getString("localId"), account);
        return account;
    }

    /** POST /v1/accounts:{method}. */
    static Object accounts(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject in = CloudServers.json(body);
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        JSONObject account = byEmail(email);
        switch (exchange.getRequestURI().getPath().substring("/v1/accounts:".length())) {
            case "signUp":
                if (account != null) throw CloudServers.google(400, "EMAIL_EXISTS");
                if (in.optString("password").length() < 6) throw CloudServers.google(400, "WEAK_PASSWORD : Password should be at least 6 characters");
                return session(create(email, in.getString("password"), false));
            case "signInWithPassword":
                if (account == null) throw CloudServers.google(400, "EMAIL_NOT_FOUND");
                if (!account.getString("password").equals(in.optString("password"))) throw CloudServers.google(400, "INVALID_PASSWORD");
                return session(account);
            case "signInWithIdp":
                String google = GOOGLE.get(CloudServers.form(in.optString("postBody")).getOrDefault("id_token", ""));
                if (google == null) throw CloudServers.google(400, "INVALID_IDP_RESPONSE");
                account = byEmail(google.toLowerCase(Locale.ROOT));
                return session(account != null ? account.put("emailVerified", true) : create(google.toLowerCase(Locale.ROOT), "", true));
            case "lookup":
                account = signedIn(in);
                return new JSONObject().put("users", new JSONArray().put(new JSONObject().put("localId", account.getString("localId"))
                        .put("email", account.getString("email")).put("emailVerified", account.getBoolean("emailVerified"))));
            case "sendOobCode":
                if (in.optString("requestType").equals("VERIFY_EMAIL")) account = signedIn(in);
                else if (!in.optString("requestType").equals("PASSWORD_RESET")) throw CloudServers.google(400, "INVALID_REQ_TYPE");
                // A reset for an unknown address is answered as for a known one, and sends nothing.
                else if (account == null) return new JSONObject().put("email", email);
                return new JSONObject().put("email", account.getString("email"));
            case "delete":
                delete(signedIn(in).getString("localId"));
                return new JSONObject();
            default:
                throw CloudServers.google(404, "Not found");
        }
    }

    /** POST /v1/token: grant_type=refresh_token&refresh_token=…. */
    static Object token(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = CloudServers.form(new String(body, StandardCharsets.UTF_8));
        String uid = REFRESH_TOKENS.get(form.getOrDefault("refresh_token", ""));
        if (!"refresh_token".equals(form.get("grant_type")) || uid == null) throw CloudServers.google(400, "INVALID_REFRESH_TOKEN");
        if (!ACCOUNTS.containsKey(uid)) throw CloudServers.google(400, "USER_NOT_FOUND");
        String idToken = "id-" + UUID.randomUUID();
        ID_TOKENS.put(idToken, uid);
        return new JSONObject().put("id_token", idToken).put("refresh_token", form.get("refresh_token"))
                .put("expires_in", "3600").put("user_id", uid);
    }
}
