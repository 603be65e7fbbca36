/*
 * Packs an action code and four untyped slots into a Runnable so that a call can be posted and run
 * later. run picks the target by code and casts each slot to the type that target takes.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.net.Uri;

import java.util.ArrayList;

public final class DeferredAction2 implements Runnable { public final int action; public final Object argument; public final Object argument_2; public final Object argument_3; public final Object argument_4; public DeferredAction2(Object argument, Object argument_2, Object argument_3, Object argument_4, int action) { this.action = action; this.argument = argument; this.argument_2 = argument_2; this.argument_3 = argument_3; this.argument_4 = argument_4; }
    /**
     * Code 3 reports a failed import; the error goes in argument and the uri in argument_4.
     */
    public DeferredAction2(InboxActivity activity, AlertDialog dialog, Exception error, Uri uri) {
        action = 3;
        argument_2 = activity;
        argument_3 = dialog;
        argument = error;
        argument_4 = uri;
    }

    /**
     * Code 2 reads an import in the background; the uri goes in argument and the name in
     * argument_4.
     */
    public DeferredAction2(InboxActivity activity, Uri uri, String name, AlertDialog dialog) {
        action = 2;
        argument_2 = activity;
        argument = uri;
        argument_4 = name;
        argument_3 = dialog;
    }

    @Override public final void run() {
        switch (action) {
            case 0: MembershipScreens.runTask((MembershipScreens.Task) argument, (InboxActivity) argument_2, (AlertDialog) argument_3, (Runnable) argument_4); return;
            case 1: PlayPurchases.showPlanChooser((PlayPurchases) argument, (ArrayList) argument_2, (T.l_2) argument_3, (ArrayList) argument_4); return;
            case 2: InboxActivity.readImportInBackground((InboxActivity) argument_2, (Uri) argument, (String) argument_4, (AlertDialog) argument_3); return;
            case 3: InboxActivity.onImportFailed((InboxActivity) argument_2, (AlertDialog) argument_3, (Exception) argument, (Uri) argument_4); return;
            // Every code other than 0 to 3 restores a backup, so argument must then be a
            // RecoveryActivity, or the cast fails when run is called.
            default: ((RecoveryActivity) argument).restoreBackup((Uri) argument_2, (String) argument_3, (String) argument_4); return;
        }
    }

}
