/*
 * API client that works out availability once and caches it in a static field shared by all
 * instances: 4 when the check returns 0, 2 when a resolution exists or the instant-app check
 * returns 0, and 3 otherwise.
 */
package auth.internal;

import android.app.Activity;
import android.content.Context;

import availability.GoogleApiAvailability;
import availability.GoogleApiAvailabilityHolder;

import api.AbstractApiClient;
import api.ApiOptions;
import api.ClientSettings;

import callbacks.ConnectionCallbacks;

import instantapps.InstantAppChecker;

public final class AvailabilityChecker extends AbstractApiClient {
    // 1 means the status has not been determined yet.
    public static int cachedStatus = 1;

    /**
     * Only status 1 triggers a check; once the field holds 2, 3 or 4, calls return it without
     * checking again. Example: a nonzero result, a null resolution and an instant-app result of 1
     * cache 3.
     */
    public final synchronized int getAvailability() {
        int status = cachedStatus;
        if (status == 1) {
            Context context = this.context;
            GoogleApiAvailability apiAvailability = GoogleApiAvailabilityHolder.instance;
            int result = apiAvailability.checkAvailability(context, 12451000);
            if (result == 0) {
                status = 4;
                cachedStatus = 4;
            } else if (apiAvailability.getResolution(result, context, null) != null || InstantAppChecker.check(context) == 0) {
                status = 2;
                cachedStatus = 2;
            } else {
                status = 3;
                cachedStatus = 3;
            }
        }
        return status;
    }

    public AvailabilityChecker(Context context, Activity activity, ConnectionCallbacks callbacks, ApiOptions apiOptions, ClientSettings clientSettings) {
        super(context, activity, callbacks, apiOptions, clientSettings);
    }
}
