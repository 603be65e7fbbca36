package in.wellefen.app;

import android.content.DialogInterface;

/**
 * Holds the page and flag for HelpCenter.previousPage, which gets them together with the dialog
 * and the int Android passes to onClick.
 */
public final class ClickHandler implements DialogInterface.OnClickListener { public final int page; public final InboxActivity activity; public final boolean tutorial; public ClickHandler(InboxActivity activity, int page, boolean tutorial) { this.page = page; this.activity = activity; this.tutorial = tutorial; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HelpCenter.previousPage(page, activity, tutorial, dialog, which);
    }

}
