/*
 * Click handler for navigation controls: mode 0 opens the finance overview, mode 1 opens the scan
 * report passing false, and any other mode shows the period picker anchored to the clicked view.
 */
package in.wellefen.app;

import android.view.View;

public final class NavClickListener implements View.OnClickListener {
    public final int mode;
    public final InboxActivity activity;

    public NavClickListener(InboxActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                FinanceOverview.show(activity);
                break;
            case 1:
                TransactionAlerts.scanReport(activity, false);
                break;
            default:
                InboxActivity.showPeriodPicker(activity, view);
                break;
        }
    }
}
