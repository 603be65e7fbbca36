/*
 * Holds two objects and a kind so that one deferred run() can invoke one of ten callbacks, casting
 * first and second to the types that callback expects. The two constructors take their arguments
 * in different orders. The second takes the key before the activity, then stores the activity in
 * first and the key in second.
 */
package in.wellefen.app;

import android.app.job.JobParameters;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.Serializable;

// Callbacks over two captured objects; kind selects the callback.
public final class InboxCallbackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public InboxCallbackRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * The key goes to second and the activity to first, which matches every case whose first
     * operand is cast to InboxActivity.
     */
    public InboxCallbackRunnable(Serializable key, InboxActivity activity, int kind) {
        this.kind = kind;
        this.second = key;
        this.first = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FeatureScreens.showCommitmentDialog((InboxActivity) this.first, (Commitments.Candidate) this.second);
                return;
            case 1:
                MembershipAdmin.copyCsv((StringBuilder) this.second, (InboxActivity) this.first);
                return;
            case 2:
                MembershipScreens.onForgotPassword((EditText) this.second, (InboxActivity) this.first);
                return;
            case 3:
                MembershipScreens.showInsights((MonthlyInsight[]) this.second, (InboxActivity) this.first);
                return;
            // Kinds 4 to 6 need a job service or a Spinner in first, so they must be built with
            // the constructor that takes kind first.
            case 4:
                ((BillReminderJob) this.first).startJob((JobParameters) this.second);
                return;
            case 5:
                CloudBackupJob.runBackup((CloudBackupJob) this.first, (JobParameters) this.second);
                return;
            case 6:
                InboxActivity.selectCategory((Spinner) this.first, (String) this.second);
                return;
            case 7:
                ((InboxActivity) this.first).showSmsDisclosure((Runnable) this.second);
                return;
            case 8:
                InboxActivity.showFileError((InboxActivity) this.first, (Exception) this.second);
                return;
            // Any kind outside 0 to 8 writes diagnostics and needs a Uri in second.
            default:
                InboxActivity.writeDiagnostics((InboxActivity) this.first, (Uri) this.second);
                return;
        }
    }
}
