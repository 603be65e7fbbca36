/*
 * Stand-in for a billing library option holder (obfuscated E.a); the billing stand-in reads no
 * options.
 */
package E;

public final class a {
    public a(int value) {}
}
