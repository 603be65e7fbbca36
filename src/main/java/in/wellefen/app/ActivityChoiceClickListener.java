/*
 * Routes a dialog click to one of six handlers chosen by the kind fixed at construction, and casts
 * the stored activity and target to the types that handler expects. The casts are checked only
 * when onClick runs. A mismatched activity or target therefore fails with a ClassCastException at
 * click time, not when the listener is built.
 */
package in.wellefen.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

// Dialog listeners carrying an activity and one target object.
// kind 0: paymentAction(row); 1: HelpCenter.openAction(json); 2:
// onSettingsGroupChoice(int[]); 3: onRememberedPayeeClick(list); 4:
// mapStatement(editText); other kinds: RecoveryActivity.handlePasswordEntry(editText).
public final class ActivityChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final Object target;

    public ActivityChoiceClickListener(Activity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int value) {
        switch (kind) {
            case 0:
                FeatureScreens.paymentAction((InboxActivity) activity, (PaymentRow) target, dialogInterface, value);
                return;
            case 1:
                HelpCenter.openAction((InboxActivity) activity, (JSONObject) target, dialogInterface, value);
                return;
            case 2:
                InboxActivity.onSettingsGroupChoice((InboxActivity) activity, (int[]) target, dialogInterface, value);
                return;
            case 3:
                InboxActivity.onRememberedPayeeClick((InboxActivity) activity, (ArrayList) target, dialogInterface, value);
                return;
            case 4:
                ((InboxActivity) activity).mapStatement(((EditText) target).getText().toString());
                return;
            default:
                ((RecoveryActivity) activity).handlePasswordEntry((EditText) target, dialogInterface, value);
                return;
        }
    }
}
