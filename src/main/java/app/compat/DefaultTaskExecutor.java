/*
 * Task executor that runs disk work on a fixed pool of four threads from PoolThreadFactory, and
 * builds Handlers whose messages are asynchronous for a given Looper, using the public factory on
 * API 28 and later.
 */
package app.compat;

import support.TaskExecutor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DefaultTaskExecutor extends TaskExecutor {
    public final Object mLock = new Object();
    public volatile Handler mainHandler;
    public final ExecutorService mDiskIO;

    public DefaultTaskExecutor() {
        mDiskIO = Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    /**
     * When the hidden constructor cannot be found, accessed, instantiated or invoked, this falls
     * back to an ordinary synchronous Handler on the same looper instead of failing.
     */
    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return ApiHelper.createAsync(looper);
        }
        // Below API 28 the hidden async constructor is reached through reflection.
        try {
            return Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE}).newInstance(new Object[]{looper, null, Boolean.TRUE});
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            return new Handler(looper);
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }
    }
}
