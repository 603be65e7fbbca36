/*
 * Sends an HTTPS request with an optional bearer token and body, and returns the response bytes;
 * json wraps bytes to send and parse JSON. Responses outside 2xx become IOExceptions with
 * user-facing text, chosen by checking the error body's message and the status code in a fixed
 * order. Each call opens and disconnects its own connection, so calls share no state.
 */
package in.wellefen.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudHttp {
    public CloudHttp() {
    }

    /**
     * The url must be https, because the connection is cast to HttpsURLConnection. A null body
     * sends no payload and no Content-Type, and maxBytes is passed on to limit the success body
     * read.
     */
    public static byte[] bytes(String method, String url, String token, String contentType, byte[] body, int maxBytes) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        // A redirect is not followed. Its 3xx code falls outside 200 to 299, so it ends in the
        // generic failure below.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                // A fixed length sends the exact Content-Length up front, so the connection need
                // not buffer the body itself.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }

            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                String message = "";
                // The error body is read up to 64,000 bytes. Any read or parse failure is
                // swallowed and leaves message empty, so only the status-code checks can match.
                try (InputStream err = c.getErrorStream()) {
                    JSONObject j = new JSONObject(new String(BackupFiles.readBounded(err, 64_000), "UTF-8"));
                    Object error = j.opt("error");
                    // The error field may be an object holding message or a plain string.
                    // Otherwise the top-level message is used.
                    message = error instanceof JSONObject ? ((JSONObject) error).optString("message")
                            : error instanceof String ? (String) error : j.optString("message");
                } catch (Exception ignored) {
                }
                // Map known error messages and status codes to user-facing
                // text instead of echoing an opaque code.
                if (message.contains("INVALID_LOGIN") || message.contains("INVALID_PASSWORD")
                        || message.contains("EMAIL_NOT_FOUND")) {
                    throw new IOException("Email or password is incorrect");
                }
                if (message.contains("EMAIL_EXISTS")) {
                    throw new IOException("An account already exists with this email");
                }
                // Order decides the result. For example, a 401 whose message contains
                // INVALID_PASSWORD reports incorrect credentials, not the sign-in-again text.
                if (message.contains("TOO_MANY") || code == 429) {
                    throw new IOException("Too many attempts. Try again later");
                }
                if (code == 409) {
                    throw new IOException("Someone updated this record. Refresh and try again");
                }
                if (code == 401) {
                    throw new IOException("Sign in again to continue");
                }
                if (message.equals("Verify your email first")) {
                    throw new IOException("Verify your email, then refresh your plan");
                }
                if (message.contains("WEAK_PASSWORD")) {
                    throw new IOException("Use a stronger password that meets the account password policy");
                }
                if (message.contains("CREDENTIAL_TOO_OLD_LOGIN_AGAIN")
                        || message.contains("REQUIRES_RECENT_LOGIN")) {
                    throw new IOException("Sign out and sign in again, then retry deleting your account");
                }
                if (message.contains("OPERATION_NOT_ALLOWED")
                        || message.contains("CONFIGURATION_NOT_FOUND")) {
                    throw new IOException("This sign-in method is awaiting service activation. Contact support");
                }
                if (code == 403) {
                    throw new IOException("Access is unavailable. Check your account and subscription");
                }
                // For example, a 503 with an unrecognised message gives "Service unavailable
                // (503). Retry when connected".
                throw new IOException("Service unavailable (" + code + "). Retry when connected");
            }
            try (InputStream input = c.getInputStream()) {
                return BackupFiles.readBounded(input, maxBytes);
            }
        } finally {
            // Runs on success and on every exception, including the mapped errors thrown above.
            c.disconnect();
        }
    }

    /**
     * The response is limited to 1,000,000 bytes, and an empty response yields an empty JSONObject
     * instead of a parse error.
     */
    public static JSONObject json(String method, String url, String token, JSONObject body) throws IOException, JSONException {
        byte[] response = bytes(method, url, token, "application/json; charset=UTF-8",
                body == null ? null : body.toString().getBytes("UTF-8"), 1_000_000);
        return response.length == 0 ? new JSONObject() : new JSONObject(new String(response, "UTF-8"));
    }
}
