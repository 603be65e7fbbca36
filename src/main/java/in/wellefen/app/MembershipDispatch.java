package in.wellefen.app;

import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

// Runnable that forwards captured account-screen views to MembershipScreens; the mode picks the target.
public final class MembershipDispatch implements Runnable {
    public final int mode;
    public final InboxActivity activity;
    public final AtomicBoolean running;
    public final TextView statusView;
    public final Button primaryButton;
    public final TextView detailView;
    public final Button secondaryButton;
    public final Button tertiaryButton;
    public final String label;

    /**
     * The two constructors differ only in the order of label and running, and that order alone
     * sets the mode: running before label gives mode 1 (loadAccountState).
     */
    public MembershipDispatch(InboxActivity activity, AtomicBoolean running, String label, TextView status, Button primaryButton, TextView detailView, Button secondaryButton, Button tertiaryButton) {
        this.mode = 1;
        this.activity = activity;
        this.running = running;
        this.label = label;
        this.statusView = status;
        this.primaryButton = primaryButton;
        this.detailView = detailView;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
    }

    /**
     * label before running gives mode 0 (refreshAccountState); swapping these two arguments
     * changes which target runs.
     */
    public MembershipDispatch(InboxActivity activity, String label, AtomicBoolean running, TextView statusView, Button primaryButton, TextView detailView, Button secondaryButton, Button tertiaryButton) {
        this.mode = 0;
        this.activity = activity;
        this.label = label;
        this.running = running;
        this.statusView = statusView;
        this.primaryButton = primaryButton;
        this.detailView = detailView;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
    }

    @Override
    public final void run() {
        // Any mode other than 1 goes to refreshAccountState.
        switch (mode) {
            case 1:
                MembershipScreens.loadAccountState(activity, running, label, statusView, primaryButton, detailView, secondaryButton, tertiaryButton);
                return;
            default:
                MembershipScreens.refreshAccountState(activity, label, running, statusView, primaryButton, detailView, secondaryButton, tertiaryButton);
                return;
        }
    }
}
