/*
 * Dialog click listener that switches on kind: kind 0 closes the target as a PlayPurchases, and
 * any other kind hands the target Runnable, dialog and button to PrivacyCenter.runClickAction.
 */
package in.wellefen.app;

import android.content.DialogInterface;

public final class ClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> ((PlayPurchases) target).close();
            default -> PrivacyCenter.runClickAction((Runnable) target, dialog, which);
        }
    }
}
