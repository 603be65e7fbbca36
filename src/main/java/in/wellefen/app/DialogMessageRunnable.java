/*
 * Holds an activity, a dialog and a message so that a later run() can hand all three to one of two
 * static InboxActivity methods, with kind fixed when the object is built.
 */
package in.wellefen.app;

import android.app.AlertDialog;

// Passes a message to a dialog through the activity.
// kind 0: updateReadImportMessage; other kinds: finishReadImport.
public final class DialogMessageRunnable implements Runnable {
    public final InboxActivity activity;
    public final AlertDialog dialog;
    public final String message;
    public final int kind;

    public DialogMessageRunnable(InboxActivity activity, AlertDialog dialog, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                InboxActivity.updateReadImportMessage(activity, dialog, message);
                return;
            // Every kind other than 0, negative values included, finishes the import rather than
            // updating its message.
            default:
                InboxActivity.finishReadImport(activity, dialog, message);
                return;
        }
    }
}
