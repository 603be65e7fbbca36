/*
 * Runnable that branches on kind: 0 passes target as a TextView to
 * HouseholdScreens.showPausedStatus, and any other value casts target to SpendDialog and calls
 * openHelp, so target must match kind.
 */
package in.wellefen.app;

import android.widget.TextView;

public final class UiActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public UiActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: HouseholdScreens.showPausedStatus((TextView) target); break;
            default: ((SpendDialog) target).openHelp(); break;
        }
    }
}
