/*
 * Stand-in for the Play Billing library's subscription offer (obfuscated T.k_2): a its label, b its
 * offer token, c.b_2 its list of pricing phases (j_2).
 */
package T;

public final class k_2 {
    public String a;
    public String b;
    public m0.g_2 c;
}
