package in.wellefen.app;

import java.util.concurrent.Executor;

// Executor that runs tasks on the activity's UI thread.
public final class UiThreadExecutor implements Executor {
    public final InboxActivity activity;

    public UiThreadExecutor(InboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void execute(Runnable runnable) {
        // runOnUiThread runs the task at once when already on the UI thread. Otherwise it posts
        // the task.
        this.activity.runOnUiThread(runnable);
    }
}
