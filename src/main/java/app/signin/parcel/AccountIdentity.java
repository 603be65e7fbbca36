/*
 * Parcelable pair of an account identifier and a value, checked and normalized at construction and
 * compared by both fields; writeToParcel emits them as fields 1 and 2 inside one block opened by
 * ParcelWriter.begin and closed by ParcelWriter.end.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import common.Preconditions;
import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class AccountIdentity extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new MultiTypeCreator(4);

    public final String identifier;

    public final String value;

    /**
     * The identifier is trimmed before the emptiness check, so "  " is rejected while " a " is
     * stored as "a"; value only goes through checkNotEmpty and is kept untrimmed.
     */
    public AccountIdentity(String identifier, String value) {
        Preconditions.checkNotNull(identifier, "Account identifier cannot be null");
        String trimmed = identifier.trim();
        Preconditions.checkNotEmpty(trimmed, "Account identifier cannot be empty");
        this.identifier = trimmed;
        Preconditions.checkNotEmpty(value);
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AccountIdentity)) {
            return false;
        }
        AccountIdentity accountIdentity = (AccountIdentity) obj;
        if (Objects.equals(this.identifier, accountIdentity.identifier) && Objects.equals(this.value, accountIdentity.value)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.identifier, this.value});
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned by begin is what end needs, so every field write has to sit
        // between these two calls.
        int start = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeString(parcel, this.identifier, 1);
        ParcelWriter.writeString(parcel, this.value, 2);
        ParcelWriter.end(parcel, start);
    }
}
