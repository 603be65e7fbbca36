/*
 * Stand-in for Google Play services' argument checks (obfuscated p0.t_2).
 */
package p0;

public final class t_2 {
    public static void a(String message, boolean holds) {
        if (!holds) throw new IllegalArgumentException(message);
    }

    public static void f(Object value) {
        if (value == null) throw new NullPointerException();
    }

    public static void g(Object value, String message) {
        if (value == null) throw new NullPointerException(message);
    }
}
