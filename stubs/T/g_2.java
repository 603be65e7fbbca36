/*
 * Stand-in for the Play Billing library's one-time purchase offer (obfuscated type of T.l_2.a()):
 * a is its offer token.
 */
package T;

public final class g_2 {
    public String a;
}
