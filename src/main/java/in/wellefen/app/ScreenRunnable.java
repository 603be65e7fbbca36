/*
 * Runnable that opens one of two screens with its JSON arrays: variant 0 opens the household
 * chooser, and any other variant the backup choices.
 */
package in.wellefen.app;

import org.json.JSONArray;

public final class ScreenRunnable implements Runnable {

    public final InboxActivity activity;
    public final JSONArray[] arrays;
    public final int variant;

    public ScreenRunnable(JSONArray[] arrays, InboxActivity activity, int variant) {
        this.variant = variant;
        this.arrays = arrays;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                HouseholdScreens.chooseHousehold(this.activity, this.arrays);
                return;
            default:
                MembershipScreens.showBackupChoices(this.arrays, this.activity);
                return;
        }
    }
}
