/*
 * Defers a scan request carrying an id and a day value: kind 0 calls the activity's requestScan,
 * and any other kind calls InboxActivity.runSmsScan with the same pair.
 */
package in.wellefen.app;

public final class LongPairRunnable implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final long first;
    public final long second;

    public LongPairRunnable(InboxActivity activity, long id, long day, int kind) {
        this.kind = kind;
        this.activity = activity;
        // Both targets take the id first and the day second.
        this.first = id;
        this.second = day;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.activity.requestScan(this.first, this.second);
                return;
            default:
                InboxActivity.runSmsScan(this.activity, this.first, this.second);
                return;
        }
    }
}
