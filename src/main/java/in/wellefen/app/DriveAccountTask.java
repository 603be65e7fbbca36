/*
 * Serves three roles for one activity. The callbacks a and d react to an authorization attempt,
 * and run() performs one account operation selected by kind and returns a message about the
 * outcome. A failure reported to a only shows a toast, while a result passed to d is cast to h0.a
 * and handed to GoogleConnections.handleConnectResult. run() lets every exception from the
 * operation propagate, so a message is returned only when the operation completes.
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

// Google Drive authorization callbacks and account tasks; kind selects the task.
public final class DriveAccountTask implements J0.d_2, MembershipScreens.Task, J0.c_2 {
    /**
     * kind matters only to run(). The callbacks a and d behave the same for every kind.
     */
    public final int kind;
    public final InboxActivity activity;

    public DriveAccountTask(InboxActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void a(Exception e) {
        // The exception is ignored; the same fixed toast appears whatever the cause.
        this.activity.toast("Google Drive authorization was not completed");
    }

    @Override
    public void d(Object connection) {
        // connection must be an h0.a instance, or the cast throws a ClassCastException.
        GoogleConnections.handleConnectResult((h0.a) connection, this.activity);
    }

    @Override
    public String run() throws IOException, InterruptedException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (this.kind) {
            case 1:
                HouseholdScreens.requestInvitation(this.activity);
                return "Invitation ready";
            case 2:
                // Kinds 2 and 3 return whatever text the called method produces instead of a fixed
                // message.
                return MembershipScreens.activateMembership(this.activity);
            case 3:
                return MembershipScreens.verifyEmailStatus(this.activity);
            case 4:
                MembershipScreens.startDriveDisconnect(this.activity);
                return "Disconnected. Existing Drive backups remain";
            case 5:
                MembershipScreens.deleteOnlineAccount(this.activity);
                return "Online account deleted";
            case 6:
                MembershipScreens.deleteWelleFenDriveBackups(this.activity);
                return "Drive backups deleted";
            case 7:
                MembershipScreens.signOut(this.activity);
                return "Signed out";
            // Any kind not listed, including 0 and negative values, runs a backup.
            default:
                MembershipScreens.backupNow(this.activity);
                return "Encrypted backup saved to Google Drive";
        }
    }
}
