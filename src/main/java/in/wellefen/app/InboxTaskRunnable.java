/*
 * Captures an activity and a kind so that a deferred run() performs one activity task. The task
 * runs either through a static InboxActivity helper that takes the activity or through an instance
 * method on it.
 */
package in.wellefen.app;

// Activity tasks run later (posted or scheduled); kind selects the task.
public final class InboxTaskRunnable implements Runnable {
    public final int kind;

    public final InboxActivity activity;

    /**
     * Values 0 to 8 each pick one task.
     */
    public InboxTaskRunnable(InboxActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                InboxActivity.showLedgerClearFailed(activity);
                return;
            case 1:
                InboxActivity.resumeSmsSync(activity);
                return;
            case 2:
                InboxActivity.showSavedNotice(activity);
                return;
            case 3:
                InboxActivity.syncIfResumed(activity);
                return;
            case 4:
                InboxActivity.queueBackgroundWork(activity);
                return;
            case 5:
                InboxActivity.lockIfAppLocked(activity);
                return;
            case 6:
                // Kinds 6 and 8 and the default call instance methods directly on the activity
                // rather than static helpers.
                activity.render();
                return;
            case 7:
                InboxActivity.clearLedgerRecords(activity);
                return;
            case 8:
                activity.refreshAfterPrivacyChange();
                return;
            default:
                // Any other value, negative values included, clears the ledger dialog.
                activity.clearLedgerDialog();
                return;
        }
    }
}
