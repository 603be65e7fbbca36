/*
 * Stand-in for the Credential Manager library's credential response (obfuscated y.j_2): a is the
 * credential.
 */
package y;

public final class j_2 {
    public d.o a;
}
