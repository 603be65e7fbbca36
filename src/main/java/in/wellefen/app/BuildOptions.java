/*
 * Fixed build-time switches and contact settings read elsewhere.
 */
package in.wellefen.app;

final class BuildOptions {
    static final boolean SMS = true;
    static final String PRIVACY_URL = "";
    static final String SUPPORT_EMAIL = "support@pocketbook.example";

    public BuildOptions() {
    }
}
