/*
 * Runs one of thirty screen actions on an InboxActivity, chosen by the kind code fixed at
 * construction. Codes 0 to 3 reach membership, purchase and backup screens, and 4 to 9 reach
 * privacy actions. Codes 10 to 14 reach transaction alerts and SMS review, and 15 to 28 reach the
 * activity's own actions, month navigation and result notices. Any other code falls to the
 * ledger-cleared handler.
 */
package in.wellefen.app;

public final class ScreenActionRunner implements Runnable {

    public final int kind;

    public final InboxActivity activity;

    public ScreenActionRunner(InboxActivity inboxActivity, int kind) {
        this.kind = kind;
        this.activity = inboxActivity;
    }

    @Override
    public final void run() {
        // Each branch calls exactly one target with this activity and returns.
        InboxActivity inboxActivity = this.activity;
        switch (this.kind) {
            case 0:
                MembershipAdmin.redeem(inboxActivity);
                return;
            case 1:
                MembershipScreens.showPlayPurchases(inboxActivity);
                return;
            case 2:
                MembershipScreens.restorePlayPurchases(inboxActivity);
                return;
            case 3:
                MembershipScreens.backups(inboxActivity);
                return;
            case 4:
                // Codes 4 and 6 show the erase outcome toasts, while 5 runs the erase itself.
                PrivacyCenter.showErasedToast(inboxActivity);
                return;
            case 5:
                PrivacyCenter.eraseOriginals(inboxActivity);
                return;
            case 6:
                PrivacyCenter.showEraseFailedToast(inboxActivity);
                return;
            case 7:
                PrivacyCenter.pauseCaptureAction(inboxActivity);
                return;
            case 8:
                PrivacyCenter.openRetention(inboxActivity);
                return;
            case 9:
                PrivacyCenter.openAppSettings(inboxActivity);
                return;
            case 10:
                // Codes 10 and 11 open system settings screens for the activity.
                TransactionAlerts.startNotificationSettings(inboxActivity);
                return;
            case 11:
                TransactionAlerts.startAppDetails(inboxActivity);
                return;
            case 12:
                TransactionAlerts.senders(inboxActivity);
                return;
            case 13:
                // Kind 13 always passes false as the scan report's second argument.
                TransactionAlerts.scanReport(inboxActivity, false);
                return;
            case 14:
                SmsReview.show(inboxActivity);
                return;
            case 15:
                inboxActivity.exportDiagnostics();
                return;
            case 16:
                inboxActivity.addCash();
                return;
            case 17:
                inboxActivity.scanChoices();
                return;
            case 18:
                inboxActivity.appearance();
                return;
            case 19:
                // The section field is read when the action runs, not when it was built, so help
                // follows whatever section is current then.
                HelpCenter.show(inboxActivity, inboxActivity.section);
                return;
            case 20:
                inboxActivity.settings();
                return;
            case 21:
                // Codes 21 and 22 step the displayed month back and forward.
                InboxActivity.showPreviousMonth(inboxActivity);
                return;
            case 22:
                InboxActivity.showNextMonth(inboxActivity);
                return;
            case 23:
                InboxActivity.refreshLocalInsights(inboxActivity);
                return;
            case 24:
                inboxActivity.budgetDialog();
                return;
            case 25:
                // Codes 25 to 28 show notices for saved or failed reports and diagnostics.
                InboxActivity.showReportSavedNotice(inboxActivity);
                return;
            case 26:
                InboxActivity.showDiagnosticsSaved(inboxActivity);
                return;
            case 27:
                InboxActivity.showDiagnosticsSaveFailed(inboxActivity);
                return;
            case 28:
                InboxActivity.showReportExportFailed(inboxActivity);
                return;
            default:
                // Reached by every code not matched above, including negative or out-of-range
                // values.
                InboxActivity.onLedgerCleared(inboxActivity);
                return;
        }
    }
}
