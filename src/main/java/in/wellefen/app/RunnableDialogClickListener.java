/*
 * Binds a follow-up Runnable to a dialog click and passes it, with the activity, dialog and
 * clicked index, to one of two static InboxActivity handlers. The listener itself never runs the
 * Runnable.
 */
package in.wellefen.app;

import android.content.DialogInterface;

// Dialog listeners carrying a follow-up Runnable.
// kind 0: showPrivacyCenter; other kinds: onSmsConsentAccepted.
public final class RunnableDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final InboxActivity activity;
    public final Runnable runnable;

    public RunnableDialogClickListener(InboxActivity activity, Runnable runnable, int i) {
        kind = i;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                InboxActivity.showPrivacyCenter(activity, runnable, dialogInterface, i);
                return;
            // Any kind other than 0, negative values included, accepts SMS consent.
            default:
                InboxActivity.onSmsConsentAccepted(activity, runnable, dialogInterface, i);
                return;
        }
    }
}
