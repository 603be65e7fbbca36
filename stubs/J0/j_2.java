/*
 * Stand-in for the queue of listeners of a task (obfuscated J0.j_2).
 */
package J0;

import java.util.ArrayList;
import java.util.List;

public final class j_2 {
    private final List<g_2> waiting = new ArrayList<>();

    public synchronized void d(g_2 listener) {
        waiting.add(listener);
    }

    /** Hands the finished task to every queued listener, once. */
    void run(n_2 task) {
        List<g_2> due;
        synchronized (this) {
            due = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (g_2 listener : due) listener.run(task);
    }
}
