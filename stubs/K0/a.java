/*
 * Stand-in for the sign-in library's Google ID token option (obfuscated K0.a): a is the web client
 * id the token is for.
 */
package K0;

public final class a {
    public final String a;

    public a(String a) {
        this.a = a;
    }
}
