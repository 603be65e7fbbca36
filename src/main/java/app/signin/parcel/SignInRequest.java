/*
 * Parcelable request of four strings, a flag, an int and a list, where only first must be
 * non-null. equals and hashCode both leave out third, so two requests differing only in third are
 * equal and hash alike, though third is still written to the parcel as id 3.
 */
package app.signin.parcel;

import app.parcel.ParcelableCreators;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

import common.Preconditions;
import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class SignInRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new ParcelableCreators(26);

    public final String first;

    public final String second;

    public final String third;

    public final String fourth;

    public final boolean flag;

    public final int number;

    public final ArrayList items;

    /**
     * items is stored by reference, so later changes to the caller's list show through here, and
     * it may be null, which Objects.equals handles.
     */
    public SignInRequest(String first, String second, String third, String fourth, boolean flag, int number, ArrayList items) {
        Preconditions.checkNotNull(first);
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.flag = flag;
        this.number = number;
        this.items = items;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof SignInRequest) {
            SignInRequest signInRequest = (SignInRequest) obj;
            // The flag is compared through boxed Booleans, giving the same result as comparing the
            // primitives; number is compared directly.
            if (Objects.equals(this.first, signInRequest.first) && Objects.equals(this.fourth, signInRequest.fourth) && Objects.equals(this.second, signInRequest.second) && Boolean.valueOf(this.flag).equals(Boolean.valueOf(signInRequest.flag)) && this.number == signInRequest.number && Objects.equals(this.items, signInRequest.items)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.first, this.second, this.fourth, Boolean.valueOf(this.flag), Integer.valueOf(this.number), this.items});
    }

    /**
     * Ids are the strings 1 to 4, then flag at 5 and number at 6, each as a 4-byte header plus an
     * int with flag as 1 or 0, and the list at 7.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeString(parcel, this.first, 1);
        ParcelWriter.writeString(parcel, this.second, 2);
        ParcelWriter.writeString(parcel, this.third, 3);
        ParcelWriter.writeString(parcel, this.fourth, 4);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.flag ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 6, 4);
        parcel.writeInt(this.number);
        ParcelWriter.writeList(parcel, 7, this.items);
        ParcelWriter.end(parcel, start);
    }
}
