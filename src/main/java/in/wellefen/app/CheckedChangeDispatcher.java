/*
 * Routes a compound button's checked-state change to one of two static handlers chosen by the kind
 * code fixed at construction. Kind 0 treats the target as SharedPreferences for the receipts
 * setting, and any other kind treats it as the InboxActivity for the preview toggle.
 */
package in.wellefen.app;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {

    public final int kind;

    public final Object target;

    public CheckedChangeDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                // The target is cast only when the button changes, so a target that does not match
                // the kind throws ClassCastException at that point.
                MembershipScreens.setIncludeReceipts((SharedPreferences) this.target, compoundButton, isChecked);
                return;
            default:
                MembershipScreens.onPreviewToggled((InboxActivity) this.target, compoundButton, isChecked);
                return;
        }
    }
}
