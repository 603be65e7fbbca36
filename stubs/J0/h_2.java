/*
 * Stand-in for a task listener waiting for success (d_2) or failure (c_2) (obfuscated J0.h_2).
 */
package J0;

import java.util.concurrent.Executor;

public final class h_2 extends g_2 {
    public h_2(Executor executor, d_2 listener) {
        super(executor, listener, 1);
    }

    public h_2(Executor executor, c_2 listener) {
        super(executor, listener, 2);
    }
}
