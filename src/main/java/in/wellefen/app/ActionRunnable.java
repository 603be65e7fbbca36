/*
 * Defers one of three InboxActivity steps behind a Runnable: rendering a ready snapshot selection,
 * writing an expense report to a Uri, or writing or restoring a backup. The kind field picks the
 * step in run(), and payload and extra are cast back to the types that step expects.
 */
package in.wellefen.app;

import android.net.Uri;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final int requestId;
    public final Object payload;
    public final Comparable extra;

    /**
     * Takes a String extra, which suits kind 0 and every kind above 1; kind 1 reads extra as a
     * Uri, which the constructor below supplies.
     */
    public ActionRunnable(InboxActivity activity, int requestId, Object payload, String extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                InboxActivity.onRenderSnapshotReady(this.activity, this.requestId, (LedgerSnapshot.Selection) this.payload, (String) this.extra);
                return;
            case 1:
                InboxActivity.writeExpenseReport(this.activity, (ExpenseReport.Spec) this.payload, (Uri) this.extra, this.requestId);
                return;
            default:
                InboxActivity.writeOrRestoreBackup(this.activity, this.requestId, (Uri) this.payload, (String) this.extra);
                return;
        }
    }

    public ActionRunnable(InboxActivity activity, ExpenseReport.Spec spec, Uri uri, int requestId) {
        this.kind = 1;
        this.activity = activity;
        this.payload = spec;
        this.extra = uri;
        this.requestId = requestId;
    }
}
