/*
 * Stand-in for the billing library's product details query builder (obfuscated j0.i_2): a is the
 * list of products (T.q_2) to query.
 */
package j0;

public final class i_2 {
    public S.l0_2 a;
}
