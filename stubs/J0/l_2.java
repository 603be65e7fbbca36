/*
 * Stand-in for the main-thread executor of the Play services libraries (obfuscated J0.l_2).
 */
package J0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class l_2 implements Executor {
    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
