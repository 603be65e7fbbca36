/*
 * Stand-in for the Play Billing library's pricing phase (obfuscated T.j_2): a the price as shown,
 * b the billing period (such as "P1M").
 */
package T;

public final class j_2 {
    public String a;
    public String b;
}
