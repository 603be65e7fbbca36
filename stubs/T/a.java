/*
 * Stand-in for the Play Billing library's client builder (obfuscated T.a): holds what PlayPurchases
 * sets before it builds the client itself.
 */
package T;

import android.content.Context;

import billing.PurchasesUpdatedListener;

public final class a {
    public E.a a;
    public PurchasesUpdatedListener c;
    public int d;

    public a(Context context) {}

    /** Whether a client of the second kind (B_2) is asked for: this stand-in offers one kind. */
    public boolean a() {
        return false;
    }
}
