/*
 * Adapts a Runnable to a view click listener. Each click runs the stored callback directly and
 * ignores the clicked view, and kind does not change that.
 */
package in.wellefen.app;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable callback;

    public RunnableClickListener(Runnable callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.callback.run();
                return;
            default:
                this.callback.run();
                return;
        }
    }
}
