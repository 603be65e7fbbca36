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

/**
 * caseIndex selects the action: 0 custom date range scan, 1 spend cutoffs, 2 app PIN, 3 membership
 * batch, anything else the recovery password.
 */
public final class ActivityActionRunner implements InboxActivity.Action {
    public final InboxActivity activity;
    public final int caseIndex;
    public final EditText firstField;
    public final EditText secondField;

    /**
     * Both constructors set the same fields. Only the parameter order differs, so check which
     * overload a call site matches.
     */
    public ActivityActionRunner(EditText firstField, EditText secondField, InboxActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.firstField = firstField;
        this.secondField = secondField;
        this.activity = activity;
    }

    public ActivityActionRunner(InboxActivity activity, EditText firstField, EditText secondField, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    /**
     * Key store and cipher exceptions propagate to the caller of run(), which must handle them.
     */
    @Override
    public final void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Every target receives firstField before secondField, so the two fields must be built in
        // the order each target expects.
        switch (caseIndex) {
            case 0:
                InboxActivity.scanCustomDateRange(firstField, secondField, activity);
                return;
            case 1:
                InboxActivity.saveSpendCutoffs(firstField, secondField, activity);
                return;
            case 2:
                InboxActivity.setAppPin(firstField, secondField, activity);
                return;
            case 3:
                MembershipAdmin.createBatch(firstField, secondField, activity);
                return;
            default:
                MembershipScreens.saveRecoveryPassword(firstField, secondField, activity);
                return;
        }
    }
}
