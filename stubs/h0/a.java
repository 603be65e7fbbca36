/*
 * Stand-in for Google Identity's authorization result (obfuscated h0.a): g the consent screen
 * still to show (null when none), c the access token, e the granted scopes.
 */
package h0;

import android.app.PendingIntent;

import java.util.List;

public final class a {
    public final PendingIntent g;
    public final String c;
    public final List<String> e;

    public a(PendingIntent g, String c, List<String> e) {
        this.g = g;
        this.c = c;
        this.e = e;
    }
}
