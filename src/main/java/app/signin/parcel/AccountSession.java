/*
 * Parcelable pairing a string with a boolean, equal when both match, and read back through a
 * ParcelableCreators instance built with 25.
 */
package app.signin.parcel;

import app.parcel.ParcelableCreators;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class AccountSession extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new ParcelableCreators(25);

    public final String text;

    public final boolean flag;

    public AccountSession(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof AccountSession) {
            AccountSession accountSession = (AccountSession) obj;
            if (this.text.equals(accountSession.text) && this.flag == accountSession.flag) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.text, Boolean.valueOf(this.flag)});
    }

    /**
     * Field 2 is written as a header declaring 4 bytes followed by the flag as an int, 1 for true
     * and 0 for false, which is the layout a reader of that field must expect.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeString(parcel, this.text, 1);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.flag ? 1 : 0);
        ParcelWriter.end(parcel, start);
    }
}
