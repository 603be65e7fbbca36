/*
 * Packages one of two operations as a MembershipScreens.Task. Mode 0 reconnects a household
 * through HouseholdScreens.reconnectHousehold; any other mode restores a backup through
 * MembershipScreens.restoreSelectedBackup. Both calls receive the activity plus the key and value
 * strings given at construction. run returns a fixed success message only when the call completes
 * normally. Otherwise the failure propagates as one of the checked exceptions declared on run, for
 * the caller to report.
 */
package in.wellefen.app;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/** Runs a household reconnect or a backup restore and returns one status message. */
public final class RestoreTask implements MembershipScreens.Task {
    public final int mode;
    public final InboxActivity activity;
    public final String key;
    public final String value;
    public RestoreTask(InboxActivity activity, int mode, String key, String value) {
        this.mode = mode; this.activity = activity; this.key = key; this.value = value;
    }

    @Override public String run() throws IOException, InterruptedException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Every mode other than 0, negative values included, takes the backup-restore branch.
        switch (mode) {
            case 0:
                HouseholdScreens.reconnectHousehold(activity, key, value);
                return "Household reconnected";
            default:
                MembershipScreens.restoreSelectedBackup(activity, key, value);
                return "Backup restored";
        }
    }
}
