/*
 * Runs English text recognition on a bitmap with Tesseract, first copying the bundled model from
 * assets into app storage when it is not there yet. The method is static and synchronized, so
 * calls in this process run one at a time and cannot overlap on the model copy or the engine.
 */
package in.wellefen.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class OnDeviceOcr {
    public OnDeviceOcr() {
    }

    public static synchronized String read(Context context, Bitmap bitmap) throws IOException {
        File base = new File(context.getFilesDir(), "ocr");
        File data = new File(base, "tessdata");
        if (!data.exists() && !data.mkdirs()) throw new IOException("Cannot prepare OCR");
        File model = new File(data, "eng.traineddata");
        if (!model.exists()) {
            // Writing to a temporary name and renaming afterwards keeps a partly copied file from
            // being taken as the model by a later call.
            File temp = new File(data, "eng.tmp");
            try (InputStream input = context.getAssets().open("tessdata/eng.traineddata");
                 OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            }
            if (!temp.renameTo(model)) throw new IOException("Cannot prepare OCR model");
        }
        TessBaseAPI api = new TessBaseAPI();
        try {
            // Engine mode 1
            if (!api.init(base.getAbsolutePath(), "eng", 1)) {
                throw new IOException("OCR could not start");
            }
            api.setVariable("preserve_interword_spaces", "1");
            api.setImage(bitmap);
            return api.getUTF8Text();
        } finally {
            // Runs in finally so the engine's native memory is released even when init or
            // recognition throws.
            api.recycle();
        }
    }
}
