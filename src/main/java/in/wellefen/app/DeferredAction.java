/*
 * Runs one deferred InboxActivity action with the stored flag: kind 0 toggles membership login
 * mode, and every other kind runs SMS catch-up.
 */
package in.wellefen.app;

public final class DeferredAction implements Runnable {
    public final InboxActivity activity;
    public final boolean value;
    public final int kind;

    public DeferredAction(InboxActivity activity, int kind, boolean value) {
        this.activity = activity;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MembershipScreens.toggleLoginMode(activity, value);
                break;
            default:
                InboxActivity.runSmsCatchUp(activity, value);
                break;
        }
    }
}
