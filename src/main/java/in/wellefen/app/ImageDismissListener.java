/*
 * On dismissal, removes the image from its view and then recycles the bitmap; clearing the
 * drawable first keeps the view from drawing a recycled bitmap.
 */
package in.wellefen.app;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageDismissListener implements DialogInterface.OnDismissListener {
    public final ImageView view;
    public final Bitmap bitmap;

    public ImageDismissListener(ImageView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        view.setImageDrawable(null);
        bitmap.recycle();
    }
}
