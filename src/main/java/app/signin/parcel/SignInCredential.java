/*
 * Immutable parcelable credential of eight strings, a Uri and a ClientConfig, where only first is
 * required. Equality and hashing cover all nine fields, and writeToParcel emits them as ids 1 to 9
 * inside one ParcelWriter block.
 */
package app.signin.parcel;

import app.parcel.ClientConfig;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import common.Preconditions;
import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class SignInCredential extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new MultiTypeCreator(3);

    /**
     * Fields are declared in a different order from their parcel ids, so the ids in writeToParcel,
     * not this order, fix the layout.
     */
    public final String seventh;

    public final ClientConfig config;

    public final String first;

    public final String second;

    public final String third;

    public final String fourth;

    public final Uri uri;

    public final String fifth;

    public final String sixth;

    /**
     * Only first is checked for null; every other argument, uri and config included, may be null
     * and is stored as given.
     */
    public SignInCredential(String first, String second, String third, String fourth, Uri uri, String fifth, String sixth, String seventh, ClientConfig config) {
        Preconditions.checkNotNull(first);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.uri = uri;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.config = config;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SignInCredential)) {
            return false;
        }
        SignInCredential signInCredential = (SignInCredential) obj;
        // Objects.equals treats two nulls as equal, so credentials that both lack the same
        // optional fields still compare equal.
        if (!Objects.equals(this.first, signInCredential.first) || !Objects.equals(this.second, signInCredential.second) || !Objects.equals(this.third, signInCredential.third) || !Objects.equals(this.fourth, signInCredential.fourth) || !Objects.equals(this.uri, signInCredential.uri) || !Objects.equals(this.fifth, signInCredential.fifth) || !Objects.equals(this.sixth, signInCredential.sixth) || !Objects.equals(this.seventh, signInCredential.seventh) || !Objects.equals(this.config, signInCredential.config)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.first, this.second, this.third, this.fourth, this.uri, this.fifth, this.sixth, this.seventh, this.config});
    }

    /**
     * Ids run first 1, second 2, third 3, fourth 4, uri 5, fifth 6, sixth 7, seventh 8, config 9;
     * uri and config go through writeParcelable with the caller's flags.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeString(parcel, this.first, 1);
        ParcelWriter.writeString(parcel, this.second, 2);
        ParcelWriter.writeString(parcel, this.third, 3);
        ParcelWriter.writeString(parcel, this.fourth, 4);
        ParcelWriter.writeParcelable(parcel, 5, this.uri, flags);
        ParcelWriter.writeString(parcel, this.fifth, 6);
        ParcelWriter.writeString(parcel, this.sixth, 7);
        ParcelWriter.writeString(parcel, this.seventh, 8);
        ParcelWriter.writeParcelable(parcel, 9, this.config, flags);
        ParcelWriter.end(parcel, start);
    }
}
