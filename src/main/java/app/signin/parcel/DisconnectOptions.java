/*
 * Stateless API options: every instance equals every other, and all share one hash built from the
 * class.
 */
package app.signin.parcel;

import java.util.Objects;

import api.ApiOptions;

public final class DisconnectOptions implements ApiOptions {
    public final boolean equals(Object obj) {
        return obj instanceof DisconnectOptions;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{DisconnectOptions.class});
    }
}
