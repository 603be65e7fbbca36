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
                activity.openInbox(view);
                return;
            case 1:
                activity.showPasswordDialog(view);
                return;
            default:
                activity.emailSupport(view);
                return;
        }
    }
}
