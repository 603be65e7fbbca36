/*
 * Stand-in for the Play Billing client (obfuscated T.d_2). This device has no Play Store, so
 * connecting reports response code 3 (billing unavailable). Only tests make it answer paid, by
 * setting owned to the purchases the Play account holds. It has no product catalogue: a product
 * query finds nothing and no purchase flow starts.
 */
package T;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import billing.ProductList;
import billing.Purchase;
import billing.PurchasesUpdatedListener;
import billing.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

public class d_2 extends b {
    /** Purchases of the Play account; null (the default) means no Play billing. Only tests set it. */
    public static List<Purchase> owned;
    public final Handler e = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    List<Purchase> purchases;

    public d_2(E.a pending, Context context, PurchasesUpdatedListener listener, a builder) {}

    public d_2(E.a pending, Context context, a builder) {}

    @Override
    public void a() {
        purchases = null;
        pool.shutdown();
    }

    @Override
    public UpdateResult b(Activity activity, J0.n_2 params) {
        return B();
    }

    @Override
    public void c(m0.g_2 params, BiConsumer<UpdateResult, ProductList> listener) {
        e.post(() -> listener.accept(purchases == null ? B() : new UpdateResult(0), new ProductList(new ArrayList<>())));
    }

    @Override
    public void d(e_2 listener) {
        purchases = owned == null ? null : new ArrayList<>(owned);
        e.post(() -> listener.onBillingSetupFinished(purchases == null ? B() : new UpdateResult(0)));
    }

    /** Runs task in the background; onTimeout runs on handler if it has not finished in time. */
    public Future<?> i(Callable<?> task, long timeout, Runnable onTimeout, Handler handler) {
        try {
            Future<?> future = pool.submit(task);
            handler.postDelayed(() -> {
                if (future.cancel(true)) onTimeout.run();
            }, timeout);
            return future;
        } catch (RejectedExecutionException ended) {
            return null;
        }
    }

    /** The billing-unavailable result. */
    public UpdateResult B() {
        return new UpdateResult(3);
    }

    public void k(int event, int reason, UpdateResult result) {
        Log.w("Billing", "event " + event + ", reason " + reason + ", response " + result.a);
    }
}
