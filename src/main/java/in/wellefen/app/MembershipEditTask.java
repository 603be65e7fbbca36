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

/**
 * Serves as an Action through act() and as a Task through run(). run() ignores kind.
 */
public final class MembershipEditTask implements MembershipScreens.Task {
    public final InboxActivity activity;
    public final EditText input;
    public final boolean deleteBackups;
    public final int kind;

    // kind 0: act() calls submitBackupPassword(deleteBackups, input).
    public MembershipEditTask(InboxActivity activity,
                              boolean deleteBackups,
                              EditText input) {
        this.kind = 0;
        this.activity = activity;
        this.input = input;
        this.deleteBackups = deleteBackups;
    }

    // Any kind other than 0: act() calls MembershipAdmin.startRevoke(code, input).
    public MembershipEditTask(InboxActivity activity,
                              boolean code,
                              EditText input,
                              int kind) {
        // code lands in the same deleteBackups field the first constructor fills.
        // Passing kind 0 here gives the same act() as that constructor.
        this.kind = kind;
        this.activity = activity;
        this.deleteBackups = code;
        this.input = input;
    }

    public void act() {
        switch (this.kind) {
            case 0:
                InboxActivity.submitBackupPassword(activity, deleteBackups, input);
                return;
            default:
                MembershipAdmin.startRevoke(activity, deleteBackups, input);
                return;
        }
    }

    /**
     * The fixed text is returned only after updateAccess returns. Any exception it throws reaches
     * the caller instead.
     */
    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MembershipAdmin.updateAccess(this.activity, this.deleteBackups, this.input);
        return "Access updated";
    }
}
