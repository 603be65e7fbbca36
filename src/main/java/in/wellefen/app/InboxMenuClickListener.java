/*
 * Routes a click from a dialog button or list item to one of thirty handlers, chosen by kind,
 * spread across the app's screen helpers. Handlers that read the choice receive the dialog and the
 * clicked index. Those for kinds 2, 4, 8, 9, 10, 17, 18, 19 and 25 ignore both and act on the
 * activity alone, so every button or item sharing such a listener has the same effect. Because
 * kind is fixed at construction, one instance serves one menu or button role.
 */
package in.wellefen.app;

import android.content.DialogInterface;

// Dialog button and item handlers; kind selects the handler.
public final class InboxMenuClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final InboxActivity activity;

    // kind 0: addWidget; 1: menuAction; 2: alerts; 3: copySupportEmail;
    // 4: quickStart; 5: welcomeLanguage; 6: handleConnectChoice;
    // 7: disconnectHousehold; 8: activity.finish; 9: backupPrompt(false);
    // 10: finishWelcome; 11: confirmDeleteBackups; 12: signOutAccount;
    // 13: keepSourceOn; 14: disableAndErase; 15: pickStatementFile;
    // 16: showImportDialog; 17: SmsReview.show; 18: TransactionAlerts.senders;
    // 19: TransactionAlerts.settings; 20: Words.onLanguageSelected;
    // 21: onSettingsChoice; 22: onImportChoice; 23: onPeriodChosen;
    // 24: requestReceiveSmsPermission; 25: resumePendingScan;
    // 26: onClearLedgerConfirmed; 27: onSecurityChoice;
    // 28: onCategorisationChosen; other kinds: onToggleLockClick.
    public InboxMenuClickListener(InboxActivity activity, int kind) {
        // No range check is made on kind; its value is only interpreted when onClick runs.
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        InboxActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Kinds 0 to 7 delegate to FeatureScreens, HelpCenter and HouseholdScreens; among
                // these, only kinds 2 and 4 drop the dialog and the index.
                FeatureScreens.addWidget(activity, dialogInterface, i);
                return;
            case 1:
                FeatureScreens.menuAction(activity, dialogInterface, i);
                return;
            case 2:
                FeatureScreens.alerts(activity);
                return;
            case 3:
                HelpCenter.copySupportEmail(activity, dialogInterface, i);
                return;
            case 4:
                HelpCenter.quickStart(activity);
                return;
            case 5:
                HelpCenter.welcomeLanguage(activity, dialogInterface, i);
                return;
            case 6:
                HouseholdScreens.handleConnectChoice(activity, dialogInterface, i);
                return;
            case 7:
                HouseholdScreens.disconnectHousehold(activity, dialogInterface, i);
                return;
            case 8:
                // Kind 8 finishes the activity on any click, whichever button or item triggered
                // it.
                activity.finish();
                return;
            case 9:
                // Kind 9 always passes false to backupPrompt; no branch here passes true.
                activity.backupPrompt(false);
                return;
            case 10:
                MembershipScreens.finishWelcome(activity);
                return;
            case 11:
                MembershipScreens.confirmDeleteBackups(activity, dialogInterface, i);
                return;
            case 12:
                MembershipScreens.signOutAccount(activity, dialogInterface, i);
                return;
            case 13:
                PrivacyCenter.keepSourceOn(activity, dialogInterface, i);
                return;
            case 14:
                PrivacyCenter.disableAndErase(activity, dialogInterface, i);
                return;
            case 15:
                StatementSources.pickStatementFile(activity, dialogInterface, i);
                return;
            case 16:
                StatementSources.showImportDialog(activity, dialogInterface, i);
                return;
            case 17:
                SmsReview.show(activity);
                return;
            case 18:
                TransactionAlerts.senders(activity);
                return;
            case 19:
                TransactionAlerts.settings(activity);
                return;
            case 20:
                Words.onLanguageSelected(activity, dialogInterface, i);
                return;
            case 21:
                // Kind 21 reaches the same onSettingsChoice handler that InboxChoiceClickListener
                // uses for its kind 1, so either listener can carry the settings choice.
                InboxActivity.onSettingsChoice(activity, dialogInterface, i);
                return;
            case 22:
                InboxActivity.onImportChoice(activity, dialogInterface, i);
                return;
            case 23:
                InboxActivity.onPeriodChosen(activity, dialogInterface, i);
                return;
            case 24:
                InboxActivity.requestReceiveSmsPermission(activity, dialogInterface, i);
                return;
            case 25:
                // The clicked index is dropped, so any button wired to kind 25 resumes the pending
                // scan.
                activity.resumePendingScan();
                return;
            case 26:
                InboxActivity.onClearLedgerConfirmed(activity, dialogInterface, i);
                return;
            case 27:
                InboxActivity.onSecurityChoice(activity, dialogInterface, i);
                return;
            case 28:
                InboxActivity.onCategorisationChosen(activity, dialogInterface, i);
                return;
            // Every kind outside 0 to 28, negative values included, reaches onToggleLockClick, so
            // no kind value makes onClick do nothing.
            default:
                InboxActivity.onToggleLockClick(activity, dialogInterface, i);
                return;
        }
    }
}
