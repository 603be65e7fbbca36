/*
 * Loads account, premium and billing settings once from the bundled cloud-config.json asset and
 * exposes readiness checks that build on one another. Accounts need an API key, a project and an
 * https deletion URL. Google sign-in adds a web client id ending in the Google user-content
 * domain, premium adds a service URL, and billing adds the billing flag.
 */
package in.wellefen.app;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

final class CloudConfig {
    final String apiKey;
    final String project;
    final String webClient;
    final String endpoint;
    final String product;
    final String deletionUrl;
    final boolean playBillingEnabled;

    public CloudConfig(Context context) {
        try (InputStream input = context.getAssets().open("cloud-config.json")) {
            // The asset read is capped at 16,000 bytes, and optString turns missing string keys
            // into empty strings.
            JSONObject config = new JSONObject(new String(BackupFiles.readBounded(input, 16_000), "UTF-8"));
            apiKey = config.optString("firebase_api_key");
            project = config.optString("project_id");
            webClient = config.optString("google_web_client_id");
            endpoint = config.optString("service_url");
            product = config.optString("premium_product_id", "wellefen_premium");
            deletionUrl = config.optString("account_deletion_url");
            playBillingEnabled = config.optBoolean("play_billing_enabled", false);
            // An empty service URL is allowed and just leaves premium not ready; a non-https one
            // fails construction, and like any read or parse error it surfaces as
            // IllegalStateException.
            if (!endpoint.isEmpty() && !endpoint.startsWith("https://"))
                throw new IllegalArgumentException();
        } catch (Exception exception) {
            throw new IllegalStateException("Account configuration could not be read", exception);
        }
    }

    public final boolean accountsReady() {
        return !apiKey.isEmpty() && !project.isEmpty()
                && deletionUrl.startsWith("https://");
    }

    public final boolean googleSignInReady() {
        return accountsReady() && webClient.endsWith(".apps.googleusercontent.com");
    }

    public final boolean premiumReady() {
        return accountsReady() && !endpoint.isEmpty();
    }

    public final boolean billingReady() {
        return premiumReady() && playBillingEnabled;
    }
}
