/*
 * Static wrappers around the Android PDF API: one returns a new LoadParams builder, one opens a
 * PdfRenderer over a file descriptor with those parameters, and noOp does nothing.
 */
package in.wellefen.app;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public abstract class PdfSupport {
    public static LoadParams.Builder newLoadParamsBuilder() {
        return new LoadParams.Builder();
    }

    public static PdfRenderer openRenderer(ParcelFileDescriptor descriptor, LoadParams params) throws IOException {
        return new PdfRenderer(descriptor, params);
    }

    public static void noOp() {}
}
