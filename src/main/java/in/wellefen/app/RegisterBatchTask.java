package in.wellefen.app;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type of argument and target depends on action, and each branch casts them, so a mismatch
 * surfaces as a ClassCastException only when the task runs.
 */
public final class RegisterBatchTask implements MembershipScreens.Task { public final int action; public final Object argument; public final Object target; public RegisterBatchTask(int action, Object argument, Object target) { this.action = action; this.argument = argument; this.target = target; }
    /**
     * This form stores the activity as target, which actions 0 to 3 and act all cast it to.
     */
    public RegisterBatchTask(InboxActivity activity, Object argument, int action) {
        this.action = action;
        this.target = activity;
        this.argument = argument;
    }

    // The action picks which background task this instance runs; the returned text is shown when it finishes.
    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (action) {
            case 0:
                GoogleConnections.connectDrive((h0.a) argument, (InboxActivity) target);
                return "Google Drive connected";
            case 1:
                AuthSession.googleLogin((InboxActivity) target, (String) argument);
                return "Signed in";
            case 2:
                MembershipAdmin.importCoupons((InboxActivity) target, (JSONObject) argument);
                return "Coupons registered";
            case 3:
                MembershipScreens.loadInsights((InboxActivity) target, (MonthlyInsight[]) argument);
                return "Insights ready";
            default:
                // Any action other than 0 to 3 expects argument to be PlayPurchases and target a
                // List, and returns whatever text purchaseStatusMessage gives.
                return PlayPurchases.purchaseStatusMessage((PlayPurchases) argument, (List) target);
        }
    }

    public void act() {
        // act ignores action and always treats argument as the approved-sender map and target as
        // the activity.
        TransactionAlerts.saveApprovedSenders((LinkedHashMap) argument, (InboxActivity) target);
    }

}
