/*
 * Stateless API options; all instances are equal and share the hash derived from the class object.
 */
package app.signin.parcel;

import java.util.Objects;

import api.ApiOptions;

public final class RevokeOptions implements ApiOptions {
    public final boolean equals(Object obj) {
        return obj instanceof RevokeOptions;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{RevokeOptions.class});
    }
}
