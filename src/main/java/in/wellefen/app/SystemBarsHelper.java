package in.wellefen.app;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    /**
     * Only the light status bar and light navigation bar flags are changed. Passing 0 clears both,
     * and passing 24 sets both.
     */
    public static void setBarsAppearance(WindowInsetsController controller, int bars) {
        // 24 masks the light status bar and light navigation bar appearance flags.
        controller.setSystemBarsAppearance(bars, 24);
    }
}
