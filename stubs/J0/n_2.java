/*
 * Stand-in for a task of the Google Play services client libraries (obfuscated J0.n_2), which the
 * billing library also uses as its purchase flow params (fields a_2, b, c, d, e). As a task: b is
 * its lock, a_2 whether it finished, d its queue of listeners (j_2); e() tells success, c() the
 * failure, d() the result; listeners added to the queue run on g(), once the task has finished.
 */
package J0;

import java.util.concurrent.Executor;

public final class n_2 {
    public boolean a_2;
    public Object b = new Object();
    public Object c;
    public Object d = new j_2();
    public Object e;
    private Object result;
    private Exception failure;

    /** Finishes the task with its result, or with failure when that is not null. */
    public void h(Object result, Exception failure) {
        synchronized (b) {
            this.result = result;
            this.failure = failure;
            a_2 = true;
        }
        g();
    }

    public boolean e() {
        synchronized (b) {
            return a_2 && failure == null;
        }
    }

    public Exception c() {
        synchronized (b) {
            return failure;
        }
    }

    public Object d() {
        synchronized (b) {
            if (failure != null) throw new IllegalStateException(failure);
            return result;
        }
    }

    public n_2 b(Executor executor, d_2 listener) {
        ((j_2) d).d(new h_2(executor, listener));
        g();
        return this;
    }

    public n_2 a(Executor executor, c_2 listener) {
        ((j_2) d).d(new h_2(executor, listener));
        g();
        return this;
    }

    /** Runs the queued listeners if the task has finished. */
    public void g() {
        synchronized (b) {
            if (!a_2) return;
        }
        ((j_2) d).run(this);
    }
}
