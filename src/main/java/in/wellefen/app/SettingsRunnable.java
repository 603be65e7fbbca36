/*
 * Hands an InboxActivity and a JSON payload to one of two handlers by kind. Kind 0 shows a
 * household invitation from the payload, and any other kind registers a membership batch with it.
 */
package in.wellefen.app;

import org.json.JSONObject;

public final class SettingsRunnable implements Runnable {

    public final int kind;

    public final InboxActivity activity;

    public final JSONObject payload;

    public SettingsRunnable(InboxActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HouseholdScreens.showInvitation(this.activity, this.payload);
                return;
            default:
                MembershipAdmin.registerBatch(this.activity, this.payload);
                return;
        }
    }
}
