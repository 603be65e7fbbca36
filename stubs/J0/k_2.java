/*
 * Stand-in for the calling-thread executor of the Play services libraries (obfuscated J0.k_2).
 */
package J0;

import java.util.concurrent.Executor;

public final class k_2 implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
