/*
 * Binds a text input to one membership or household task, chosen by kind. act() runs tasks that
 * return nothing, while run() returns a message string and lets the checked crypto, keystore, I/O
 * and JSON exceptions reach the caller, as the Task interface must declare them.
 */
package in.wellefen.app;

import android.widget.EditText;

import java.io.IOException;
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

import org.json.JSONException;

public final class RedeemClick implements MembershipScreens.Task {
    public final int kind;
    public final EditText input;
    public final InboxActivity activity;

    /**
     * This constructor always uses kind 4, which act() sends to account deletion.
     */
    public RedeemClick(EditText input, InboxActivity activity) {
        this.kind = 4;
        this.input = input;
        this.activity = activity;
    }

    /**
     * Kind picks the branch in both act() and run(); only kind 2 has its own branch in run().
     */
    public RedeemClick(InboxActivity activity, EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    public void act() {
        switch (kind) {
            case 0:
                InboxActivity.saveHouseholdMember(input, activity);
                return;
            case 1:
                activity.previewText(input.getText().toString());
                return;
            case 3:
                MembershipAdmin.redeemCoupon(input, activity);
                return;
            default:
                break;
        }
        // Reached by kind 2, kind 4 and any other kind, since the switch returns early only for 0,
        // 1 and 3.
        MembershipScreens.confirmDeleteAccount(input, activity);
    }

    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (kind) {
            case 2:
                return MembershipAdmin.redeemPremiumCall(input, activity);
            default:
                break;
        }
        // Every kind other than 2 lands here, and the returned text is the same whatever the
        // lookup finds, as long as the call does not throw.
        MembershipScreens.requestPasswordReset(input, activity);
        return "If this account exists, a reset email has been sent";
    }
}
