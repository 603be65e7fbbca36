/*
 * Wraps one dialog so that Predicate-based code can test each WeakReference element against it.
 * The test is delegated to InboxActivity.isDialogReferenceStale with the dialog as the first
 * argument.
 */
package in.wellefen.app;

import android.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

// Tests weak dialog references against the given dialog.
// Every kind: isDialogReferenceStale.
public final class DialogRefPredicate implements Predicate {
    public final int kind;
    public final AlertDialog dialog;

    public DialogRefPredicate(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                // Each element must be a WeakReference; any other type fails with a
                // ClassCastException.
                return InboxActivity.isDialogReferenceStale(dialog, (WeakReference) obj);
            default:
                return InboxActivity.isDialogReferenceStale(dialog, (WeakReference) obj);
        }
    }
}
