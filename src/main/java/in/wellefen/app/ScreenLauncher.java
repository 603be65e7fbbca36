/*
 * Maps a numeric kind to one screen or admin action that takes only the activity, so callers can
 * post a screen launch as a plain Runnable. The numbers are the contract with whoever constructs
 * this class: renumbering a case sends existing callers to a different screen. Several kinds share
 * a target, and any value without its own case falls to the default.
 */
package in.wellefen.app;

public final class ScreenLauncher implements Runnable {
    public final int kind;
    public final InboxActivity activity;

    public ScreenLauncher(InboxActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AccountsBills.addAccount(activity);
                return;
            case 1:
                AccountsBills.addBill(activity);
                return;
            case 2:
                AdvancedRules.startAddRule(activity);
                return;
            case 3:
                FeatureScreens.report(activity);
                return;
            case 4:
                FeatureScreens.alerts(activity);
                return;
            case 5:
                MembershipScreens.backups(activity);
                return;
            case 6:
                // Kinds 6 and 18 both open the account screen, and kinds 20 and 25 both open
                // premium.
                MembershipScreens.account(activity);
                return;
            case 7:
                HelpCenter.quickStart(activity);
                return;
            case 8:
                HelpCenter.resumeTutorial(activity);
                return;
            case 9:
                // Kind 9 opens the language picker in Words.
                Words.choose(activity);
                return;
            case 10:
                PrivacyCenter.show(activity, null);
                return;
            case 11:
                // Kinds 11, 13, 15 and 16 all open the same household screen.
                HouseholdScreens.show(activity);
                return;
            case 12:
                HouseholdScreens.inviteMember(activity);
                return;
            case 13:
                HouseholdScreens.show(activity);
                return;
            case 14:
                HouseholdScreens.confirmDisconnect(activity);
                return;
            case 15:
                HouseholdScreens.show(activity);
                return;
            case 16:
                HouseholdScreens.show(activity);
                return;
            case 17:
                StatementSources.choose(activity);
                return;
            case 18:
                MembershipScreens.account(activity);
                return;
            case 19:
                FeatureScreens.recurring(activity);
                return;
            case 20:
                MembershipScreens.premium(activity);
                return;
            case 21:
                // Kinds 21 to 24 and 26 to 28 call MembershipAdmin for batches, inventory, grant
                // revocation, coupon deactivation and fixed-length grants.
                MembershipAdmin.openBatch(activity);
                return;
            case 22:
                MembershipAdmin.loadInventory(activity);
                return;
            case 23:
                MembershipAdmin.revokeGrant(activity);
                return;
            case 24:
                MembershipAdmin.deactivateCoupon(activity);
                return;
            case 25:
                MembershipScreens.premium(activity);
                return;
            case 26:
                MembershipAdmin.recoverBatch(activity);
                return;
            case 27:
                MembershipAdmin.grantLifetime(activity);
                return;
            case 28:
                MembershipAdmin.grantOneMonth(activity);
                return;
            // Every kind not matched above, including 29, any larger value and any negative value,
            // grants three months.
            default:
                MembershipAdmin.grantThreeMonths(activity);
        }
    }
}
