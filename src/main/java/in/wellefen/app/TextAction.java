/*
 * Passes an EditText, the activity and a fixed string to one of two handlers chosen by kind. Kind
 * 0 unlocks household records, and any other kind restores membership data with a password.
 */
package in.wellefen.app;

import android.widget.EditText;

public final class TextAction implements InboxActivity.Action {

    public final int kind;

    public final EditText input;

    public final InboxActivity activity;

    public final String value;

    public TextAction(EditText input, InboxActivity activity, String value, int kind) {
        this.kind = kind;
        this.input = input;
        this.activity = activity;
        this.value = value;
    }

    /**
     * Unlike FormSaveAction, this run declares no checked exception.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HouseholdScreens.unlockRecords(this.input, this.activity, this.value);
                return;
            default:
                MembershipScreens.restoreWithPassword(this.input, this.activity, this.value);
                return;
        }
    }
}
