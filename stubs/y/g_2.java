/*
 * Stand-in for the Credential Manager library's custom credential (obfuscated y.g_2).
 */
package y;

public final class g_2 extends d.o {
}
