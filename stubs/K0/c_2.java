/*
 * Stand-in for the sign-in library's Google ID token credential (obfuscated K0.c_2): g() reads it
 * from a credential's data; c is the ID token.
 */
package K0;

import android.os.Bundle;

public final class c_2 {
    public final String c;

    private c_2(String c) {
        this.c = c;
    }

    public static c_2 g(Bundle data) {
        String token = data.getString("id_token");
        if (token == null) throw new IllegalArgumentException("The credential holds no ID token");
        return new c_2(token);
    }
}
