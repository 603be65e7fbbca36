package in.wellefen.app;

import android.content.DialogInterface;

/**
 * Holds the action and flag for HelpCenter.previousPage, which gets them together with the dialog
 * and the int Android passes to onClick.
 */
public final class ClickHandler implements DialogInterface.OnClickListener { public final int action; public final InboxActivity activity; public final boolean argument; public ClickHandler(InboxActivity activity, int action, boolean argument) { this.action = action; this.activity = activity; this.argument = argument; }
    @Override
    public final void onClick(DialogInterface callback, int leakedConnection) {
        HelpCenter.previousPage(action, activity, argument, callback, leakedConnection);
    }

}
