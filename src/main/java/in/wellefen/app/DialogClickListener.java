/*
 * Forwards a click on one dialog button to one of four static MembershipScreens handlers, chosen
 * by the integer fixed at construction, and passes along the dialog, the activity and the clicked
 * view.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.view.View;

/** Routes a dialog button click to the matching MembershipScreens handler. */
public final class DialogClickListener implements View.OnClickListener {
    public final int value;
    public final AlertDialog dialog;
    public final InboxActivity activity;

    public DialogClickListener(AlertDialog dialog, InboxActivity activity, int value) {
        this.value = value;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        // Values 0, 1 and 2 each pick a specific handler; any other value, negative ones included,
        // falls through to welcomeCreateAccount.
        switch (value) {
            case 0:  MembershipScreens.continueWithoutAccount(dialog, activity, view); break;
            case 1:  MembershipScreens.welcomeGoogleSignIn(dialog, activity, view); break;
            case 2:  MembershipScreens.welcomeEmailSignIn(dialog, activity, view); break;
            default: MembershipScreens.welcomeCreateAccount(dialog, activity, view); break;
        }
    }
}
