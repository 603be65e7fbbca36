/*
 * DialogInterface click handler for actions on one message or share id: kind 0 ignores the
 * message, kind 1 marks it as not a payment, and any other kind removes a share.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.Serializable;

public final class SmsActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final InboxActivity activity;
    public final long id;
    /**
     * Serializable fits both payload forms: a String for kinds 0 and 1, and an AlertDialog array,
     * Serializable as every Java array is, for other kinds.
     */
    public final Serializable payload;

    public SmsActionListener(InboxActivity activity, long id, Serializable payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                SmsReview.ignore(activity, id, (String) payload);
                break;
            case 1:
                SmsReview.markNotPayment(activity, id, (String) payload);
                break;
            default:
                FeatureScreens.removeShare(activity, id, (AlertDialog[]) payload, dialog, which);
                break;
        }
    }

}
