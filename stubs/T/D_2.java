/*
 * Stand-in for the Play Billing library's owned-purchases query (obfuscated T.D_2): reports the
 * purchases the connected client holds to the app's callbacks on the main thread.
 */
package T;

import billing.Purchase;
import billing.UpdateResult;

import in.wellefen.app.PurchaseTask;

import java.util.List;
import java.util.concurrent.Callable;

public final class D_2 implements Callable<Void> {
    private final d_2 client;
    private final PurchaseTask callbacks;

    public D_2(d_2 client, PurchaseTask callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

    @Override
    public Void call() {
        List<Purchase> held = client.purchases;
        client.e.post(() -> callbacks.restorePurchases(held == null ? client.B() : new UpdateResult(0),
                held == null ? S.N_2.f : held));
        return null;
    }
}
