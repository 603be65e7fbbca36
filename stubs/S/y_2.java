/*
 * Stand-in for the billing library's query timeout (obfuscated S.y_2): logs the event of kind a on
 * client b and tells the owned-purchases callbacks c that the query timed out (response -3).
 */
package S;

import billing.UpdateResult;

import in.wellefen.app.PurchaseTask;

public final class y_2 implements Runnable {
    private final int a;
    private final Object b;
    private final Object c;

    public y_2(int a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public void run() {
        UpdateResult timedOut = new UpdateResult(-3);
        ((T.d_2) b).k(a, 3, timedOut);
        ((PurchaseTask) c).restorePurchases(timedOut, N_2.f);
    }
}
