/*
 * Runs one of two background jobs chosen by mode and returns a short status message for the caller
 * to show. Mode 0 passes the activity and the shared array to HouseholdScreens.refreshLedger.
 * Every other value calls MembershipAdmin.fetchInventory, which stores the admin status reply in
 * objects[0]; that includes the 1 that MembershipAdmin.inventory uses. The caller keeps the same
 * array and hands it to its follow-up step, so the array is how the result leaves this task.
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryTask implements MembershipScreens.Task {
    public final int mode;
    /**
     * Shared with the caller, which passes the same array to its follow-up step; run fills it in
     * place rather than returning data.
     */
    public final JSONObject[] objects;
    public final InboxActivity activity;

    public InventoryTask(int mode, InboxActivity activity, JSONObject[] objects) {
        this.mode = mode;
        this.objects = objects;
        this.activity = activity;
    }

    @Override
    public final String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String message;
        // Any mode other than 0 falls into the inventory branch, so an unexpected value loads
        // inventory instead of failing.
        switch (this.mode) {
            case 0: {
                HouseholdScreens.refreshLedger(this.activity, this.objects);
                message = "Shared ledger updated";
                break;
            }
            default: {
                MembershipAdmin.fetchInventory(this.activity, this.objects);
                message = "Inventory loaded";
            }
        }
        return message;
    }
}
