/*
 * Thin static wrappers that call platform methods on Handler, Icon, TextView,
 * Notification.Action.Builder and ViewConfiguration directly, so callers reach them through one
 * class; DefaultTaskExecutor calls createAsync only after checking that SDK_INT is at least 28.
 */
package app.compat;

import android.app.Notification;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;
import android.widget.TextView;

public abstract class ApiHelper {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }

    /**
     * The Icon getters take Object and cast it, so passing anything other than an
     * android.graphics.drawable.Icon throws ClassCastException.
     */
    public static int getResId(Object obj) {
        return ((Icon) obj).getResId();
    }

    public static String getResPackage(Object obj) {
        return ((Icon) obj).getResPackage();
    }

    public static int getType(Object obj) {
        return ((Icon) obj).getType();
    }

    public static Uri getUri(Object obj) {
        return ((Icon) obj).getUri();
    }

    public static void setFirstBaselineHeight(TextView textView, int height) {
        textView.setFirstBaselineToTopHeight(height);
    }

    public static void setSemanticActionUnspecified(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }

    public static boolean shouldShowMenuShortcuts(ViewConfiguration viewConfiguration) {
        return viewConfiguration.shouldShowMenuShortcutsWhenKeyboardPresent();
    }
}
