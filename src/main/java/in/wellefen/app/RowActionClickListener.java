package in.wellefen.app;

import android.content.DialogInterface;

// Confirm-button listener for a row id; kind 0 removes an advanced rule,
// kind 1 stops a commitment, any other kind removes a receipt.
public final class RowActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final InboxActivity activity;

    public final long id;

    /**
     * Parameters come as host, row id, then kind, unlike the field order.
     */
    public RowActionClickListener(InboxActivity host, long confirmedRowId, int behaviour) {
        this.kind = behaviour;
        this.activity = host;
        this.id = confirmedRowId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                AdvancedRules.removeRule(activity, id, dialogInterface, which);
                return;
            case 1:
                FeatureScreens.stopCommitment(activity, id, dialogInterface, which);
                return;
            // Every kind other than 0 and 1 removes a receipt, so a new action needs its own case
            // above this.
            default:
                Receipts.deleteReceipt(activity, id, dialogInterface, which);
                return;
        }
    }
}
