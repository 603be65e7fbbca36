/*
 * Maps a numeric menu option to the screen or action it opens for the activity, to be run later as
 * a Runnable.
 */
package in.wellefen.app;

public final class ShowOptionClick implements Runnable { public final int option;
    public final InboxActivity activity;

    /**
     * The option is fixed here and run reads it on every call, so one instance always opens the
     * same target.
     */
    public ShowOptionClick(InboxActivity activity, int option) {
        this.option = option;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (option) {
            case 0: MembershipAdmin.grantSixMonths(activity); return;
            case 1: MembershipAdmin.generateCoupons(activity); return;
            case 2: MembershipScreens.confirmSignOut(activity); return;
            // Options 3 and 10 both open premium.
            case 3: MembershipScreens.premium(activity); return;
            case 4: MembershipScreens.backups(activity); return;
            case 5: AdvancedRules.show(activity); return;
            case 6: MembershipScreens.insights(activity); return;
            case 7: HouseholdScreens.show(activity); return;
            case 8: FeatureScreens.menu(activity); return;
            case 9: MembershipAdmin.show(activity); return;
            case 10: MembershipScreens.premium(activity); return;
            case 11: MembershipScreens.checkEmailVerification(activity); return;
            case 12: GoogleConnections.signIn(activity); return;
            // Options 13 and 14 both call login, passing false and true respectively.
            case 13: MembershipScreens.login(activity, false); return;
            case 14: MembershipScreens.login(activity, true); return;
            case 15: MembershipScreens.checkMembership(activity); return;
            case 16: MembershipScreens.runBackup(activity); return;
            case 17: MembershipScreens.connectDrive(activity); return;
            case 18: FeatureScreens.recurring(activity); return;
            case 19: FeatureScreens.report(activity); return;
            // Options 20 and 22 differ only in the flag passed to backupPrompt.
            case 20: activity.backupPrompt(false); return;
            case 21: MembershipScreens.showDeleteBackupsDialog(activity); return;
            case 22: activity.backupPrompt(true); return;
            case 23: MembershipScreens.runAccountRefresh(activity); return;
            case 24: MembershipScreens.password(activity); return;
            case 25: MembershipScreens.disconnectDrive(activity); return;
            case 26: MembershipScreens.deleteAccountPrompt(activity); return;
            case 27: MembershipScreens.history(activity); return;
            case 28: MembershipScreens.account(activity); return;
            // Any value above 28 or below 0 falls here and contacts priority support, so an
            // out-of-range option still opens that screen.
            default: MembershipScreens.contactPrioritySupport(activity); return;
        }
    }

}
