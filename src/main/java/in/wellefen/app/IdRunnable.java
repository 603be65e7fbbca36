/*
 * Defers an action on one record id to a Runnable, with kind choosing between linking a bill,
 * marking a bill paid, confirming rule removal, confirming a stopped commitment or opening a
 * payment.
 */
package in.wellefen.app;

public final class IdRunnable implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final long id;

    public IdRunnable(InboxActivity activity, long id, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        InboxActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                FeatureScreens.linkBill(activity, this.id);
                return;
            case 1:
                AccountsBills.markBillPaid(activity, this.id);
                return;
            case 2:
                AdvancedRules.confirmRemove(activity, this.id);
                return;
            case 3:
                FeatureScreens.confirmStopCommitment(activity, this.id);
                return;
            // Kind 4 and any value not matched earlier, negatives included, open the payment with
            // this id.
            case 4:
                activity.openPayment(this.id);
                return;
            default:
                activity.openPayment(this.id);
        }
    }
}
