package in.wellefen.app;

import android.view.View;

public final class RecoveryClickListener implements View.OnClickListener {
    public final RecoveryActivity activity;
    public final int caseIndex;

    public RecoveryClickListener(RecoveryActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Indexes 0 and 1 are fixed actions. Any other value, including negative ones, falls
        // through to contacting support.
        switch (caseIndex) {
            case 0:
                RecoveryActivity.openInbox(activity, view);
                return;
            case 1:
                RecoveryActivity.showPasswordDialog(activity, view);
                return;
            default:
                RecoveryActivity.contactSupport(activity, view);
                return;
        }
    }
}
