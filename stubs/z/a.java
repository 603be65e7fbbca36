/*
 * Stand-in for the Credential Manager library's "the user cancelled" failure (obfuscated z.a).
 */
package z;

public final class a extends b {
    public a(String message) {
        super(message);
    }
}
