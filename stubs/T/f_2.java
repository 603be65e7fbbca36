/*
 * Stand-in for the Play Billing library's product details params (obfuscated T.f_2): a is the
 * product details a C0.b builder holds.
 */
package T;

public final class f_2 {
    public final l_2 a;

    public f_2(C0.b builder) {
        a = (l_2) builder.b;
    }
}
