/*
 * Stand-in for the billing library's empty immutable list (obfuscated S.N_2.f).
 */
package S;

public final class N_2 {
    public static final l0_2 f = J0_2.h(0, l0_2.b);
}
