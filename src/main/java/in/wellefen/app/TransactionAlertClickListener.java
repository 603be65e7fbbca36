/*
 * Stores a flag and an activity so that a dialog click is forwarded to
 * TransactionAlerts.offerAfterScan, which receives the flag first, then the activity, the dialog
 * and the clicked index.
 */
package in.wellefen.app;

import android.content.DialogInterface;

// Dialog button listener that hands the click to TransactionAlerts.
public final class TransactionAlertClickListener implements DialogInterface.OnClickListener {
    public final boolean openAlerts;
    public final InboxActivity activity;

    public TransactionAlertClickListener(InboxActivity host, boolean showActionsAfterSave) {
        this.openAlerts = showActionsAfterSave;
        this.activity = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        TransactionAlerts.offerAfterScan(openAlerts, activity, dialogInterface, which);
    }
}
