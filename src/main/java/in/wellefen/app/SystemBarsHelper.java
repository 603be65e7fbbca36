package in.wellefen.app;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    /**
     * Only the light status bar and light navigation bar flags are changed. Passing 0 clears both,
     * and passing 24 sets both.
     */
    public static void setBarsAppearance(WindowInsetsController controller, int bars) {
        // The mask covers only the light status bar and light navigation bar appearance flags.
        controller.setSystemBarsAppearance(bars, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
