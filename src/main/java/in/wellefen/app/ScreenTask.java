/*
 * Work step for MembershipScreens that fetches either the household list or the backup history,
 * chosen by which constructor built it, and returns the resulting string from run.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;

public final class ScreenTask implements MembershipScreens.Task {

    public final InboxActivity activity;
    public final JSONArray[] arrays;
    public final int variant;

    /**
     * Argument order picks the work: activity first gives variant 1, the backup history.
     */
    public ScreenTask(InboxActivity activity, JSONArray[] arrays) {
        this.variant = 1;
        this.activity = activity;
        this.arrays = arrays;
    }

    /**
     * Arrays first gives variant 0, the household list, so swapping the arguments switches the
     * work without any error.
     */
    public ScreenTask(JSONArray[] arrays, InboxActivity activity) {
        this.variant = 0;
        this.arrays = arrays;
        this.activity = activity;
    }

    @Override
    public final String run() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Any variant other than 0 falls through to backup history. The declared checked
        // exceptions pass straight to whoever calls run.
        switch (this.variant) {
            case 0:
                return HouseholdScreens.listHouseholds(this.activity, this.arrays);
            default:
                return MembershipScreens.startBackupHistory(this.activity, this.arrays);
        }
    }
}
