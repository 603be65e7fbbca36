/*
 * A membership task whose act starts the grant flow and whose run performs the grant and returns
 * the text to show. Both pass the stored activity, input field and count to MembershipAdmin.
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

/**
 * The fields are fixed at construction and read by both act and run.
 */
public final class GrantClick implements MembershipScreens.Task { public final InboxActivity activity; public final EditText input; public final int count; public GrantClick(InboxActivity activity, EditText input, int count) { this.activity = activity; this.input = input; this.count = count; }
    public void act() {
        // As a click action this only starts the grant flow; the grant itself happens in run.
        MembershipAdmin.startGrantWork(activity, input, count);
    }

    /**
     * Any checked exception from grantAccess propagates, so the success text is returned only when
     * the grant completes.
     */
    @Override public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MembershipAdmin.grantAccess(activity, input, count);
        return "Complimentary membership granted";
    }

}
