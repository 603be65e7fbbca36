/*
 * Stand-in for the Play Billing library's client type (obfuscated T.b): end the connection, launch
 * a purchase flow, query product details, connect.
 */
package T;

import android.app.Activity;

import billing.ProductList;
import billing.UpdateResult;

import java.util.function.BiConsumer;

public abstract class b {
    public abstract void a();

    public abstract UpdateResult b(Activity activity, J0.n_2 params);

    public abstract void c(m0.g_2 params, BiConsumer<UpdateResult, ProductList> listener);

    public abstract void d(e_2 listener);
}
