/*
 * Stand-in for a task listener with the executor it runs on (obfuscated J0.g_2). This form waits
 * for the task to be cancelled, which tasks of this stand-in never are; h_2 waits for success or
 * failure. A listener bound to an activity (m_2) is dropped once that activity is destroyed.
 */
package J0;

import android.app.Activity;

import java.util.concurrent.Executor;

public class g_2 {
    private final Executor executor;
    private final Object listener;
    private final int kind;
    Activity activity;

    public g_2(Executor executor, Object listener) {
        this(executor, listener, 0);
    }

    g_2(Executor executor, Object listener, int kind) {
        this.executor = executor;
        this.listener = listener;
        this.kind = kind;
    }

    final void run(n_2 task) {
        boolean success = task.e();
        if (kind != (success ? 1 : 2)) return;
        executor.execute(() -> {
            if (activity != null && activity.isDestroyed()) return;
            if (success) ((d_2) listener).d(task.d());
            else ((c_2) listener).a(task.c());
        });
    }
}
