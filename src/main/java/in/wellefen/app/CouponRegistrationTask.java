/*
 * Puts a coupon registration call behind the MembershipScreens.Task interface. The constructor
 * captures two ints and the activity, and run() forwards them to MembershipAdmin.registerCoupons
 * and reports a fixed message.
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

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

// Task that registers coupons through MembershipAdmin.
public final class CouponRegistrationTask implements MembershipScreens.Task {
    public final int current;
    public final int fileDeleter;
    public final InboxActivity activity;

    /**
     * Arguments come as j, i, activity. j goes to current and i to fileDeleter, and run()
     * passes them on in that order.
     */
    public CouponRegistrationTask(int j, int i, InboxActivity activity) {
        this.current = j;
        this.fileDeleter = i;
        this.activity = activity;
    }

    /**
     * Every checked exception that registerCoupons throws passes unchanged to the caller of run().
     * The success text is returned only after registerCoupons returns normally.
     */
    @Override
    public final String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The locals copy the final fields, so each call to run() uses the values fixed at
        // construction.
        int i = current;
        int i2 = fileDeleter;
        InboxActivity activity = this.activity;
        MembershipAdmin.registerCoupons(i, i2, activity);
        return "Coupons registered";
    }
}
