/*
 * Adapts a PlayPurchases instance to the MembershipScreens.Task contract and forwards billing
 * results to it. run returns the status message from PlayPurchases.restoreStatusMessage. The two
 * callback methods pass the update result, with the product list or purchase items, straight to
 * the matching PlayPurchases handler along with the held instance. The only state kept is that
 * reference.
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
import java.util.List;

import billing.ProductList;
import billing.UpdateResult;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public final class PurchaseTask implements MembershipScreens.Task {
    public final PlayPurchases purchases;

    public PurchaseTask(PlayPurchases p) {
        this.purchases = p;
    }

    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String message = PlayPurchases.restoreStatusMessage(this.purchases);
        return message;
    }

    /**
     * Forwards a product list response to handleProductDetails, not to a purchase query.
     */
    public void queryPurchases(UpdateResult result, ProductList response) {
        PlayPurchases.handleProductDetails(this.purchases, result, response);
    }

    public void restorePurchases(UpdateResult result, List items) {
        PlayPurchases.handleRestoreResult(this.purchases, result, items);
    }
}
