/*
 * Stand-in for the Play services helper that ties task listeners to an activity (obfuscated
 * J0.m_2): a listener bound here is dropped once the activity is destroyed.
 */
package J0;

import android.app.Activity;

public final class m_2 {
    private final Activity activity;

    private m_2(Activity activity) {
        this.activity = activity;
    }

    public static m_2 i(Activity activity) {
        return new m_2(activity);
    }

    public void j(Object listener) {
        ((g_2) listener).activity = activity;
    }
}
