/*
 * Clears the activity's consent-dialog flag through InboxActivity.clearConsentDialogFlag whenever
 * the attached dialog is dismissed, however the dismissal happens.
 */
package in.wellefen.app;

import android.content.DialogInterface;

public final class InboxDismissListener implements DialogInterface.OnDismissListener {
    public final InboxActivity activity;

    public InboxDismissListener(InboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        InboxActivity.clearConsentDialogFlag(activity);
    }
}
