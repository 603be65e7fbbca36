/*
 * Host setup, not part of the app: installs the stand-ins of stubs/ into the JVM that runs the
 * app under Robolectric. The start and every test call install() before the app runs.
 */
package host;

public final class HostSetup {
    private HostSetup() {}

    /** Installs every stand-in this host needs; safe to call more than once. */
    public static synchronized void install() {
        AndroidKeyStoreProvider.install();
        host.cloud.CloudServers.start();
        SmsProvider.install();
        T.d_2.owned = null;
    }
}
