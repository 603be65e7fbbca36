/*
 * Forwards a dialog click for one activity to one of seven handlers chosen by kind. Most handlers
 * receive the dialog and the clicked index. Kind 3 and the default instead call activity methods
 * that take neither.
 */
package in.wellefen.app;

import android.content.DialogInterface;

// Dialog button handlers; kind selects the handler, other kinds call importChoices().
public final class InboxChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final InboxActivity activity;

    /**
     * Values 0 to 5 pick handlers, and any other value calls
     * importChoices.
     */
    public InboxChoiceClickListener(InboxActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int value) {
        switch (kind) {
            case 0:
                InboxActivity.onExportDiagnosticsChosen(activity, dialogInterface, value);
                return;
            case 1:
                InboxActivity.onSettingsChoice(activity, dialogInterface, value);
                return;
            case 2:
                InboxActivity.openAppSettings(activity, dialogInterface, value);
                return;
            case 3:
                // The clicked index is ignored here, so every button wired to kind 3 clears the
                // pending scan, whichever button was pressed.
                activity.clearPendingScan();
                return;
            case 4:
                InboxActivity.onIdleTimeoutChosen(activity, dialogInterface, value);
                return;
            case 5:
                InboxActivity.onScreenshotChoice(activity, dialogInterface, value);
                return;
            default:
                // Negative kinds and kinds above 5 both land here, and the clicked index plays no
                // part.
                activity.importChoices();
                return;
        }
    }
}
