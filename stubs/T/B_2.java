/*
 * Stand-in for the second kind of Play Billing client (obfuscated T.B_2); it behaves as d_2.
 */
package T;

import android.content.Context;

import billing.PurchasesUpdatedListener;

public final class B_2 extends d_2 {
    public B_2(E.a pending, Context context, PurchasesUpdatedListener listener, a builder) {
        super(pending, context, listener, builder);
    }

    public B_2(E.a pending, Context context, a builder) {
        super(pending, context, builder);
    }
}
