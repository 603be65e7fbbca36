/*
 * Stand-in for the Credential Manager library's provider configuration failure (obfuscated B.b).
 */
package B;

public final class b extends z.b {
    public b(String message, int kind) {
        super(message);
    }
}
