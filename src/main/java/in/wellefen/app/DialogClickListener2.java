/*
 * Button click handler for an AlertDialog that hands the dialog and the clicked view to
 * InboxActivity, either to run a dialog action or to check a PIN and unlock.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int kind;
    public final InboxActivity activity;
    public final Object payload;
    public final AlertDialog dialog;

    public DialogClickListener2(InboxActivity activity, Object payload, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 expects payload to be an InboxActivity.Action; any other kind expects the
        // EditText holding the PIN.
        switch (this.kind) {
            case 0:
                InboxActivity.runValidDialogAction(
                        this.activity, (InboxActivity.Action) this.payload, this.dialog, view);
                break;
            default:
                InboxActivity.verifyPinAndUnlock(this.activity, (EditText) this.payload, this.dialog, view);
                break;
        }
    }
}
