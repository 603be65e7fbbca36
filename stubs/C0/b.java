/*
 * Stand-in for a builder of the billing library (obfuscated C0.b). Kind 7 builds product details
 * params (b the product details, c the offer token), kind 8 a product (b its id, c its type).
 */
package C0;

public final class b {
    public Object b;
    public String c;

    public b(int kind, boolean unused) {}
}
