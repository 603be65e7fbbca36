/*
 * Runs one of two cleanups when a dialog is dismissed, chosen by the code its constructor sets.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Code 0 keeps the activity, the dialog and the follow-up runnable for onAccountDismissed.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener { public final int action; public final Object argument; public final Runnable argument_2; public final Object argument_3; public DismissHandler(InboxActivity activity, AlertDialog dialog, Runnable then) { action = 0; argument = activity; argument_3 = dialog; argument_2 = then; }
@Override
    public final void onDismiss(DialogInterface dialog) {
        switch (action) {
            // The dialog handed to onDismiss is ignored; the stored one is passed on instead.
            case 0: MembershipScreens.onAccountDismissed((InboxActivity) argument, (AlertDialog) argument_3, argument_2); return;
            default:
                // Stop the pending callback and the background work once the dialog is gone.
                ((Handler) argument).removeCallbacks(argument_2);
                ((java.util.concurrent.ExecutorService) argument_3).shutdown();
                return;
        }
    }

    /**
     * Code 1 holds a handler, its queued runnable and an executor, which the default branch
     * cancels and shuts down.
     */
    public DismissHandler(android.os.Handler handler, Runnable runnable, java.util.concurrent.ExecutorService executor) { action = 1; argument = handler; argument_2 = runnable; argument_3 = executor; }
}
