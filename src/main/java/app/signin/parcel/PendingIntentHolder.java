/*
 * Parcelable wrapper around a single PendingIntent, compared and hashed by that intent and written
 * as parcelable field 1.
 */
package app.signin.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import common.Preconditions;
import parcelable.AbstractSafeParcelable;
import support.ParcelWriter;

public final class PendingIntentHolder extends AbstractSafeParcelable {
    public static final Parcelable.Creator CREATOR = new MultiTypeCreator(2);

    public final PendingIntent pendingIntent;

    /**
     * Null is rejected by checkNotNull here, so equals, hashCode and writeToParcel can rely on the
     * field being set.
     */
    public PendingIntentHolder(PendingIntent pendingIntent) {
        Preconditions.checkNotNull(pendingIntent);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof PendingIntentHolder)) {
            return false;
        }
        PendingIntentHolder pendingIntentHolder = (PendingIntentHolder) obj;
        if (!Objects.equals(this.pendingIntent, pendingIntentHolder.pendingIntent)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(new Object[]{this.pendingIntent});
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.begin(parcel, 20293);
        // The caller's flags are passed on to the nested write of the PendingIntent, so a flag
        // such as PARCELABLE_WRITE_RETURN_VALUE reaches it too.
        ParcelWriter.writeParcelable(parcel, 1, this.pendingIntent, flags);
        ParcelWriter.end(parcel, start);
    }
}
