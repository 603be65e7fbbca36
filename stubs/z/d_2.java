/*
 * Stand-in for the Credential Manager library's "no credential" failure (obfuscated z.d_2).
 */
package z;

public final class d_2 extends b {
    public d_2(String message) {
        super(message);
    }
}
