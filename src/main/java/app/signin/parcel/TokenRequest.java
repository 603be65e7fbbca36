/*
 * Parcelable request that nests an AccountIdentity with a string and an int, requires the identity
 * to be non-null, and writes the identity as parcelable field 1, the string as 2 and the int as 3.
 */
package app.signin.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import common.Preconditions;
import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class TokenRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new MultiTypeCreator(1);

    public final AccountIdentity accountIdentity;

    public final String text;

    public final int number;

    /**
     * text may be null; equals compares it through Objects.equals, so two null texts match.
     */
    public TokenRequest(AccountIdentity accountIdentity, String text, int number) {
        Preconditions.checkNotNull(accountIdentity);
        this.accountIdentity = accountIdentity;
        this.text = text;
        this.number = number;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TokenRequest)) {
            return false;
        }
        TokenRequest tokenRequest = (TokenRequest) obj;
        if (Objects.equals(this.accountIdentity, tokenRequest.accountIdentity) && Objects.equals(this.text, tokenRequest.text) && this.number == tokenRequest.number) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // number is left out of the hash while equals checks it; equal requests still hash alike,
        // and requests differing only in number share a hash.
        return Objects.hash(new Object[]{this.accountIdentity, this.text});
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 1, this.accountIdentity, flags);
        ParcelWriter.writeString(parcel, this.text, 2);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.number);
        ParcelWriter.end(parcel, start);
    }
}
