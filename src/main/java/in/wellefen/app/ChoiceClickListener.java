/*
 * Forwards a dialog choice click, with the shared JSONArray array and the activity, to one of two
 * static handlers picked by kind. Kind 0 goes to the recovery-password prompt, and any other value
 * goes to backup selection.
 */
package in.wellefen.app;

import android.content.DialogInterface;

import org.json.JSONArray;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    /**
     * Held by reference, so element writes made to this array by other code after construction are
     * visible when the click arrives.
     */
    public final JSONArray[] choices;

    public final InboxActivity activity;

    public ChoiceClickListener(JSONArray[] choices, InboxActivity activity, int kind) {
        this.kind = kind;
        this.choices = choices;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                HouseholdScreens.promptRecoveryPassword(this.choices, this.activity, dialogInterface, i);
                return;
            default:
                MembershipScreens.onBackupChosen(this.choices, this.activity, dialogInterface, i);
                return;
        }
    }
}
