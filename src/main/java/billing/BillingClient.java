/*
 * Holds what a billing connection starts from: the caller's context, update listener and config, a
 * shared executor, and two purchase receivers that each get this client as their owner. The
 * constructor only assigns fields and starts no connection, so connected stays false and state
 * keeps its initial value until other code changes them.
 */
package billing;

import app.billing.AtomicHelper;
import app.billing.BillingConfig;
import app.billing.BillingConstants;
import app.billing.StateHolder;
import app.billing.TaskExecutor;

import android.content.Context;

public final class BillingClient {
    public StateHolder state;
    public boolean connected;
    public final BillingConfig config;
    public final PurchaseReceiver inAppReceiver;
    public final PurchaseReceiver subsReceiver;
    public final PurchasesUpdatedListener listener;
    public final TaskExecutor executor;
    public final Context context;

    public BillingClient(Context context, PurchasesUpdatedListener listener, BillingConfig config) {
        // static read kept for class initialisation
        int count = StateHolder.count;
        this.state = BillingConstants.INITIAL_STATE;
        this.context = context;
        this.listener = listener;
        this.config = config;
        // The boolean flag tells the two receivers apart: true for the in-app receiver and false
        // for the subscriptions one.
        this.inAppReceiver = new PurchaseReceiver(this, true);
        this.subsReceiver = new PurchaseReceiver(this, false);
        // Every client gets the same shared default executor rather than one of its own.
        this.executor = AtomicHelper.DEFAULT_EXECUTOR;
    }
}
