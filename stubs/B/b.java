/*
 * Stand-in for the Credential Manager library's provider configuration failure (obfuscated B.b):
 * a is its kind.
 */
package B;

public final class b extends z.b {
    public final int a;

    public b(String message, int a) {
        super(message);
        this.a = a;
    }
}
