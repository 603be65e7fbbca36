/*
 * Defers an action on one payment row: kind 0 shows the row's original message through
 * InboxActivity, and any other kind opens the payment screen in FeatureScreens.
 */
package in.wellefen.app;

public final class PaymentRowRunnable implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final PaymentRow row;

    public PaymentRowRunnable(InboxActivity activity, PaymentRow row, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                InboxActivity.showOriginalMessage(activity, row);
                break;
            default:
                FeatureScreens.payment(activity, row);
                break;
        }
    }
}
