package in.wellefen.app;

public final class RecoveryRunnable implements Runnable {
    public final RecoveryActivity activity;
    public final int caseIndex;

    public RecoveryRunnable(RecoveryActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 opens the inbox. Every other value shows the restore failure.
        switch (caseIndex) {
            case 0:
                activity.launchInboxAndFinish();
                return;
            default:
                activity.showRestoreFailureUi();
                return;
        }
    }
}
