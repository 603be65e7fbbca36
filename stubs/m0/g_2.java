/*
 * Stand-in for three small classes of the sign-in, authorization and billing libraries that share
 * one obfuscated name (m0.g_2); b_2 holds what each wraps. With a Context it is the credential
 * manager, whose j() gives the device's credential provider (null when it has none). With a count
 * it is the latch a blocking wait on a task counts down when the task succeeds or fails. With a
 * j0.i_2 it is the product details query, holding its products.
 */
package m0;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

public final class g_2 implements J0.d_2, J0.c_2 {
    public final Object b_2;

    public g_2(Context context) {
        b_2 = context;
    }

    public g_2(int count) {
        b_2 = new CountDownLatch(count);
    }

    public g_2(j0.i_2 params) {
        b_2 = params.a;
    }

    public y.d_2 j() {
        y.f_2 provider = new y.f_2((Context) b_2);
        return provider.isAvailableOnDevice() ? provider : null;
    }

    @Override
    public void d(Object result) {
        ((CountDownLatch) b_2).countDown();
    }

    @Override
    public void a(Exception failure) {
        ((CountDownLatch) b_2).countDown();
    }
}
