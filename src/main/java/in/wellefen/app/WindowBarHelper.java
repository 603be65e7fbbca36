package in.wellefen.app;

import android.view.Window;

public abstract class WindowBarHelper {
    /** Calls that exist from API 29; callers check the version first. */
    static final class Api29 {
        /**
         * Turns off the scrim Android 10 draws behind the status bar, so the bar shows the
         * theme background that systemBars set.
         */
        static void prepareStatusBar(Window window) {
            window.setStatusBarContrastEnforced(false);
        }

        /** The same for the navigation bar. */
        static void prepareNavigationBar(Window window) {
            window.setNavigationBarContrastEnforced(false);
        }
    }
}
