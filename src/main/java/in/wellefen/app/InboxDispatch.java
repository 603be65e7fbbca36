package in.wellefen.app;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

// Runnable that carries three captured values and forwards them to the target picked by mode.
public final class InboxDispatch implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    // The first argument is stored as the second value and the second argument as the first.
    public InboxDispatch(Object second, Object first, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Passing box first puts the activity in first and the dialog holder in second, matching the
     * casts for mode 1.
     */
    public InboxDispatch(InboxActivity activity, AlertDialog[] box, PaymentRow row) {
        this(box, activity, row, 1);
    }

    @Override
    public final void run() {
        // The casts must match the mode; mismatched values throw ClassCastException when run. Any
        // mode other than 0 or 1 goes to runCatchUp.
        switch (mode) {
            case 0:
                HelpCenter.filterTopics((LinearLayout) second, (InboxActivity) first, (EditText) third);
                return;
            case 1:
                InboxActivity.dismissAndSplit((InboxActivity) first, (AlertDialog[]) second, (PaymentRow) third);
                return;
            default:
                SmsSyncJob.runCatchUp((SmsSyncJob) second, (AtomicBoolean) first, (JobParameters) third);
        }
    }
}
