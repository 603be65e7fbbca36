/*
 * Stand-in for a billing library option holder (obfuscated E.a): a is the option's value.
 */
package E;

public final class a {
    public final int a;

    public a(int a) {
        this.a = a;
    }
}
