/*
 * Dialog cancel listener that branches on kind: 0 passes the Runnable target and the dialog to
 * PrivacyCenter.runDismissAction, and any other value casts target to InboxActivity and calls
 * clearPendingScan.
 */
package in.wellefen.app;

import android.content.DialogInterface;

public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: PrivacyCenter.runDismissAction((Runnable) target, dialog); break;
            default: ((InboxActivity) target).clearPendingScan(); break;
        }
    }
}
