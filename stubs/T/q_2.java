/*
 * Stand-in for the Play Billing library's product of a details query (obfuscated T.q_2): b is the
 * product type a C0.b builder holds.
 */
package T;

public final class q_2 {
    public final String b;

    public q_2(C0.b builder) {
        b = builder.c;
    }
}
