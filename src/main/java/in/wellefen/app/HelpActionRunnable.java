/*
 * Defers one help or inbox action on the activity, passing a string argument and choosing the
 * action by the code set at construction.
 */
package in.wellefen.app;

public final class HelpActionRunnable implements Runnable { public final int action; public final InboxActivity activity; public final String argument; public HelpActionRunnable(InboxActivity activity, String argument, int action) { this.action = action; this.activity = activity; this.argument = argument; }
    @Override
    public final void run() {
        switch (action) {
            case 0: HelpCenter.openTarget(activity, argument); return;
            case 1: HelpCenter.feedbackForTopic(activity, argument); return;
            case 2: HelpCenter.show(activity, argument); return;
            case 3: activity.previewText(argument); return;
            case 4: InboxActivity.onFilterChanged(activity, argument); return;
            // Any code other than 0 to 4, including a negative one, ends a scan with the argument.
            default: InboxActivity.onScanFinished(activity, argument); return;
        }
    }

}
