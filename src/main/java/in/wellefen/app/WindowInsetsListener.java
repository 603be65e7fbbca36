package in.wellefen.app;

import android.view.View;
import android.view.WindowInsets;

// Hands window insets to the activity and passes them on unchanged.
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public WindowInsetsListener() {
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        InboxActivity.applyWindowInsets(view, windowInsets);
        // Returns the incoming insets, not anything applyWindowInsets produced, so dispatch
        // continues with them.
        return windowInsets;
    }
}
