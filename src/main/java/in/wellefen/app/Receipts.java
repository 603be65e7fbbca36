/*
 * Turns a picked image into a size-limited JPEG receipt, stores it per payment and shows it again.
 * encode reads the content URI, downsamples, applies the EXIF orientation and recompresses. attach
 * saves the result as Base64 text in the receipts table with INSERT OR REPLACE. show decodes that
 * row into a dialog whose dismiss listener releases the bitmap, and deleteReceipt removes a
 * payment's row.
 */
package in.wellefen.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Receipts {
    public static byte[] encode(Context context, Uri uri) throws IOException {
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // The whole stream goes into memory through BackupFiles.readBounded with a limit of
            // 20,000,000.
            bytes = BackupFiles.readBounded(input, 20_000_000);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating pixels. Sizes of zero
        // or less mean the bytes are not a decodable image, and they are rejected before the full
        // decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Choose a receipt photo");
        // The sample doubles until the longer side fits within 1600. For 4000x3000: 4000 > 1600,
        // 2000 > 1600, 1000 fits, so the sample is 4.
        int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (decoded == null) throw new IOException("Could not read image");
        // The finally block recycles whichever bitmap is current, on success and on any exception.
        try {
            // EXIF is read from the original bytes because the decoded bitmap keeps no metadata. A
            // missing tag counts as normal and leaves the matrix as identity.
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose is a 90° rotation followed by a horizontal mirror. Transverse below
                // does the same with -90°.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            if (!matrix.isIdentity()) {
                // createBitmap can return the same instance, so the original is recycled only when
                // a new bitmap came back.
                Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                if (rotated != decoded) { decoded.recycle(); decoded = rotated; }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The size limit is checked after JPEG compression at quality 80, so an image that is
            // still over 750,000 bytes is refused before anything reaches the database.
            decoded.compress(Bitmap.CompressFormat.JPEG, 80, output);
            if (output.size() > 750_000) throw new IOException("Choose a smaller receipt image");
            return output.toByteArray();
        } finally { decoded.recycle(); }
    }

    public static void attach(Context context, long id, Uri uri) throws IOException {
        byte[] compressed = encode(context, uri);
        try (Ledger ledger = new Ledger(context)) {
            // NO_WRAP stores the image as one line of text. The Ledger is closed by
            // try-with-resources after the insert.
            ledger.getWritableDatabase().execSQL(
                    "INSERT OR REPLACE INTO receipts(payment_id,data,name) VALUES(?,?,?)",
                    new Object[]{id, Base64.encodeToString(compressed, Base64.NO_WRAP), "Receipt photo"});
        }
    }

    /**
     * The dialog and which parameters are not used; only the payment id picks the row to delete.
     */
    static void deleteReceipt(InboxActivity activity, long id, DialogInterface dialog, int which) {
        activity.ledger.getWritableDatabase().delete("receipts", "payment_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The drawable is cleared before recycling so the view never draws a recycled bitmap.
     */
    private static void clearPreview(ImageView preview, Bitmap bitmap, DialogInterface dialog) {
        preview.setImageDrawable(null);
        bitmap.recycle();
    }

    public static void show(InboxActivity activity, long id) {
        // The cursor is closed in finally, which covers both early returns below.
        Cursor cursor = activity.ledger.getReadableDatabase().rawQuery(
                "SELECT data FROM receipts WHERE payment_id=?", new String[]{String.valueOf(id)});
        try {
            if (!cursor.moveToFirst()) { activity.toast("Attach a receipt photo first"); return; }
            byte[] raw = Base64.decode(cursor.getString(0), Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            // A stored value that no longer decodes to an image gives a toast instead of an empty
            // dialog.
            if (bitmap == null) { activity.toast("Receipt could not be read"); return; }
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            image.setContentDescription("Receipt photo for this payment");
            SpendDialog dialog = new SpendDialog(activity, true);
            dialog.setTitle("Receipt");
            // The dismiss listener detaches and recycles the bitmap once the dialog is dismissed.
            dialog
                    .setView(activity.scroll(activity.form(image)))
                    .setPositiveButton("Close", null)
                    .setNegativeButton("Remove", new RowActionClickListener(activity, id, 2)).show()
                    .setOnDismissListener(new ImageDismissListener(image, bitmap));
        } finally { cursor.close(); }
    }
}
