/*
 * Stateless API options whose instances all compare equal and share one hash built from the class.
 */
package app.signin.parcel;

import java.util.Objects;

import api.ApiOptions;

public final class SignOutOptions implements ApiOptions {
    public final boolean equals(Object obj) {
        return obj instanceof SignOutOptions;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{SignOutOptions.class});
    }
}
