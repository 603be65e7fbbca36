/*
 * Turns a file picked by the user into plain text for the app's import code. read loads the whole
 * stream into memory and checks its leading bytes: zip data goes to SpreadsheetReader, and a PDF
 * is rendered page by page, using its own text where present and on-device OCR otherwise, before
 * PaytmStatement.convert. A decodable image is rotated upright and OCR'd, a legacy binary workbook
 * is rejected, and any other input is read as UTF-8 text, passing through the MIME decoder in
 * email if it looks like a mail message. The remaining static helpers split a CSV record, parse
 * dates, group alert lines and clean amounts; StatementRow carries one parsed statement row.
 */
package in.wellefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

final class ImportFiles {
    /**
     * Same as the password overload with an empty password.
     */
    public static String read(Context context, Uri uri) throws IOException, XmlPullParserException {
        return read(context, uri, "");
    }

    /**
     * Supplies a progress consumer that ignores every message.
     */
    public static String read(Context context, Uri uri, String password) throws IOException, XmlPullParserException {
        return read(context, uri, password, new Consumer<String>() {
            public void accept(String value) {}
        });
    }

    /**
     * Progress strings are pushed before each stage, so a UI can show them. The input is read into
     * memory through BackupFiles.readBounded with a 20,000,000 limit, and the format is then
     * chosen from the leading bytes, not from the name or MIME type.
     */
    public static String read(Context context, Uri uri, String password, Consumer<String> progress)
            throws IOException, XmlPullParserException {
        progress.accept("Reading file…");
        byte[] data;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            data = BackupFiles.readBounded(input, 20_000_000);
        }
        // Bytes that start with 'P','K', the zip signature, go to the spreadsheet reader.
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K')
            return SpreadsheetReader.read(data);
        // PdfRenderer needs a file descriptor, so the bytes are written to a cache temp file that
        // the outer finally deletes on success and failure alike.
        if (data.length >= 5 && new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
            File pdf = File.createTempFile("statement-", ".pdf", context.getCacheDir());
            try {
                try (OutputStream output = new FileOutputStream(pdf)) {
                    output.write(data);
                }
                StringBuilder extracted = new StringBuilder();
                // Only API 35 and later accept a password through LoadParams; a SecurityException
                // from opening or reading is reported as a password error at the catch below.
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = Build.VERSION.SDK_INT >= 35
                             ? new PdfRenderer(descriptor,
                             new LoadParams.Builder().setPassword(password).build())
                             : new PdfRenderer(descriptor)) {
                    if (renderer.getPageCount() > 200)
                        throw new IOException("Limit PDF imports to 200 pages");
                    // scanned counts only pages that fall back to OCR, not every page.
                    for (int index = 0, scanned = 0; index < renderer.getPageCount(); index++) {
                        try (PdfRenderer.Page page = renderer.openPage(index)) {
                            progress.accept("Reading PDF page " + (index + 1) + " of " + renderer.getPageCount());
                            // Below API 35 the list stays empty, so nativeText is false and every
                            // page goes through OCR.
                            List<PdfPageTextContent> contents = Build.VERSION.SDK_INT >= 35
                                    ? new ArrayList<PdfPageTextContent>(page.getTextContents())
                                    : new ArrayList<PdfPageTextContent>();
                            // Group text runs into rows about 4pt tall, then order each row left to right.
                            contents.sort(Comparator.comparingDouble(new java.util.function.ToDoubleFunction<PdfPageTextContent>() {
                                public double applyAsDouble(PdfPageTextContent value) { return rowBand(value); }
                            }).thenComparingDouble(new java.util.function.ToDoubleFunction<PdfPageTextContent>() {
                                public double applyAsDouble(PdfPageTextContent value) { return leftEdge(value); }
                            }));
                            boolean nativeText = contents.stream().anyMatch(new java.util.function.Predicate<PdfPageTextContent>() {
                                public boolean test(PdfPageTextContent value) { return hasText(value); }
                            });
                            // Starting far away from any real coordinate makes the first run begin
                            // a new line.
                            float lastY = -10_000f;
                            for (PdfPageTextContent content : contents) {
                                // A run with no bounds reuses lastY, so it joins the current line.
                                float top = content.getBounds().isEmpty() ? lastY : content.getBounds().get(0).top;
                                // Joining uses the raw top difference, not the band: tops 100 then
                                // 103 differ by 3 and are joined with two spaces, while 100 then
                                // 110 start a new line.
                                if (Math.abs(top - lastY) > 4f) extracted.append('\n');
                                else extracted.append("  ");
                                extracted.append(content.getText());
                                lastY = top;
                            }
                            if (!nativeText) {
                                progress.accept("Reading scanned PDF page " + (index + 1) + " of " + renderer.getPageCount() + " with offline OCR…");
                                // Only pages without text count, so at most 30 pages can be OCR'd.
                                if (++scanned > 30) throw new IOException("Split scanned PDFs into at most 30 pages.");
                                // Scales the longest side toward 2,400 px but never past 3x: a 612
                                // by 792 page gives min(3, 3.03) = 3, a 1836 by 2376 bitmap.
                                float scale = Math.min(3f, 2_400f / Math.max(page.getWidth(), page.getHeight()));
                                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                                        Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                                // Pre-filled with white so transparent page areas render as white
                                // behind the text for OCR.
                                bitmap.eraseColor(0xffffffff);
                                try {
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                    extracted.append(OnDeviceOcr.read(context, bitmap));
                                } finally {
                                    // Recycled in finally so an OCR failure still frees the pixel
                                    // memory.
                                    bitmap.recycle();
                                }
                            }
                            // Each page ends with a newline; the size cap is checked after each
                            // whole page.
                            extracted.append('\n');
                            if (extracted.length() > 2_000_000) throw new IOException("Extracted text is too large");
                        }
                    }
                } catch (SecurityException exception) {
                    throw new IOException("PDF password required or incorrect", exception);
                }
                // Blank output means neither native text nor OCR found anything.
                if (extracted.toString().trim().isEmpty()) throw new IOException(
                        "No readable text detected. Try a clearer scan or a CSV export.");
                return PaytmStatement.convert(extracted.toString());
            } finally {
                //noinspection ResultOfMethodCallIgnored
                pdf.delete();
            }
        }
        // With inJustDecodeBounds only the dimensions are read; outWidth above zero means
        // BitmapFactory recognised an image format.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth > 0) {
            BitmapFactory.Options load = new BitmapFactory.Options();
            load.inSampleSize = 1;
            // Doubles the sample size until the longest side fits 3,000 px: an 8,000 px side goes
            // 1, 2, 4, ending at 2,000 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / load.inSampleSize > 3_000)
                load.inSampleSize = Math.max(1, load.inSampleSize) * 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, load);
            if (bitmap == null) throw new IOException("Image could not be decoded");
            try {
                // Orientation is read from the original bytes; a missing tag defaults to 1, and
                // mirrored orientations fall to 0, no rotation.
                int rotation = switch (new ExifInterface(new java.io.ByteArrayInputStream(data))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> 90;
                    case ExifInterface.ORIENTATION_ROTATE_180 -> 180;
                    case ExifInterface.ORIENTATION_ROTATE_270 -> 270;
                    default -> 0;
                };
                if (rotation != 0) {
                    android.graphics.Matrix matrix = new android.graphics.Matrix();
                    matrix.postRotate(rotation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // createBitmap may hand back the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotated != bitmap) {
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                return OnDeviceOcr.read(context, bitmap);
            } finally { bitmap.recycle(); }
        }
        // 0xD0 0xCF opens the OLE compound file signature used by legacy .xls files.
        if (data.length >= 4 && (data[0] & 0xff) == 0xd0 && (data[1] & 0xff) == 0xcf)
            throw new IOException("This is an older XLS workbook. Save a copy as XLSX or CSV, then import it.");
        String decoded = new String(data, StandardCharsets.UTF_8);
        // Any of these header names anywhere in the text sends it through the MIME decoder at
        // depth 0.
        if (decoded.matches("(?s).*(?:MIME-Version:|Content-Type:|From:).*")) return email(decoded, 0);
        return decoded;
    }

    /**
     * Decodes one MIME entity, recursing into multipart parts up to depth 8. Headers end at the
     * first blank line; without one the message is returned unchanged, and folded header lines are
     * unfolded before matching.
     */
    public static String email(String message, int depth) throws IOException {
        if (depth > 8) throw new IOException("Email nesting limit exceeded");
        message = message.replace("\r\n", "\n");
        int split = message.indexOf("\n\n");
        if (split < 0) return message;
        String headers = message.substring(0, split).replaceAll("\n[ \t]+", " ");
        String body = message.substring(split + 2);
        // The boundary may be quoted or bare; group 1 or group 2 holds it.
        java.util.regex.Matcher boundary = Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))").matcher(headers);
        if (headers.toLowerCase(Locale.ROOT).contains("multipart/") && boundary.find()) {
            String marker = boundary.group(1) != null ? boundary.group(1) : boundary.group(2);
            StringBuilder text = new StringBuilder();
            StringBuilder html = new StringBuilder();
            // Parts are split on "--" plus the boundary; the preamble has no content-type and is
            // dropped, and the closing "--" part and attachments are skipped.
            for (String part : body.split(Pattern.quote("--" + marker))) {
                String lowerPart = part.toLowerCase(Locale.ROOT);
                if (lowerPart.contains("content-disposition: attachment") || part.trim().equals("--")) continue;
                // Plain-text parts go to text, HTML to html, and nested multipart output joins
                // text; header names are matched literally with one space after the colon.
                if (lowerPart.contains("content-type: text/plain")) text.append(email(part.trim(), depth + 1)).append('\n');
                else if (lowerPart.contains("content-type: text/html")) html.append(email(part.trim(), depth + 1)).append('\n');
                else if (lowerPart.contains("content-type: multipart/")) text.append(email(part.trim(), depth + 1));
            }
            // HTML is used only when no plain-text part produced anything.
            return text.length() > 0 ? text.toString() : html.toString();
        }
        byte[] bytes;
        String lower = headers.toLowerCase(Locale.ROOT);
        if (lower.contains("content-transfer-encoding: base64")) {
            bytes = Base64.decode(body, Base64.DEFAULT);
        } else if (lower.contains("content-transfer-encoding: quoted-printable")) {
            // Soft line breaks are removed first, then each =XX becomes one byte, so "=C3=A9"
            // yields bytes C3 A9; an '=' without two valid hex digits is kept as is.
            body = body.replace("=\n", "");
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            for (int index = 0; index < body.length(); index++) {
                char character = body.charAt(index);
                if (character == '=' && index + 2 < body.length()) {
                    try { output.write(Integer.parseInt(body.substring(index + 1, index + 3), 16)); index += 2; continue; }
                    catch (NumberFormatException ignored) {}
                }
                output.write(body.charAt(index));
            }
            bytes = output.toByteArray();
        } else {
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher charset = Pattern.compile("(?i)charset\\s*=\\s*\"?([A-Za-z0-9_-]+)").matcher(headers);
        // The charset parameter picks the decoding, defaulting to UTF-8; a name Java doesn't
        // support makes Charset.forName throw.
        Charset decoding = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8;
        String decoded = new String(bytes, decoding);
        // HTML bodies are flattened to plain text.
        return lower.contains("text/html") ? Html.fromHtml(decoded, Html.FROM_HTML_MODE_LEGACY).toString() : decoded;
    }

    /**
     * Buckets a run by its first box's top divided by 4, rounded: top 101 gives 25 and 103 gives
     * 26. Runs without bounds get band 0 and sort first.
     */
    static double rowBand(PdfPageTextContent content) {
        return content.getBounds().isEmpty() ? 0 : Math.round(content.getBounds().get(0).top / 4f);
    }

    /**
     * Secondary sort key; runs without bounds sort to the left.
     */
    static double leftEdge(PdfPageTextContent content) {
        return content.getBounds().isEmpty() ? 0 : content.getBounds().get(0).left;
    }

    /**
     * Decides whether a page has native text or needs OCR.
     */
    static boolean hasText(PdfPageTextContent content) {
        return !content.getText().trim().isEmpty();
    }

    /**
     * Splits one CSV record; a newline is kept inside the field. A doubled quote inside quotes
     * gives one quote, so a,"b,""c""" gives [a, b,"c"]. An unterminated quote yields an empty
     * list, and an empty string gives one empty field.
     */
    public static List<String> csv(String content) {
        ArrayList<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < content.length(); index++) {
            char letter = content.charAt(index);
            if (letter == '"') {
                if (quoted && index + 1 < content.length() && content.charAt(index + 1) == '"') value.append(content.charAt(++index));
                else quoted = !quoted;
            } else if (letter == ',' && !quoted) {
                row.add(value.toString());
                value.setLength(0);
            } else value.append(letter);
        }
        if (quoted) return java.util.Collections.emptyList();
        row.add(value.toString());
        return row;
    }

    /**
     * Time parts after a space or 'T' are cut off first, then patterns are tried in order and the
     * first that parses wins, with case-insensitive English month names. "05/03/2024 10:15"
     * becomes "05/03/2024" and parses day first as 5 March 2024.
     */
    public static LocalDate date(String value) {
        value = value.trim();
        if (value.matches("^\\d{4}-\\d{2}-\\d{2}[T ].*"))
            value = value.substring(0, 10);
        else if (value.matches("^\\d{2}[/-]\\d{2}[/-](?:\\d{4}|\\d{2})[ T].*"))
            value = value.split("[ T]", 2)[0];
        for (String pattern : new String[]{"uuuu-MM-dd", "d/M/uuuu", "d-M-uuuu", "d MMM uuuu", "d MMMM uuuu",
                "dd/MM/uuuu", "dd-MM-uuuu", "dd/MM/yy", "dd-MM-yy", "dd-MMM-yy",
                "dd MMM uuuu", "ddMMMyy", "ddMMMuuuu", "dd-MMM-uuuu", "dd MMM yy",
                "MMM dd, uuuu", "MMM dd uuuu", "dd.MM.uuuu"}) {
            try {
                return LocalDate.parse(value, new java.time.format.DateTimeFormatterBuilder()
                        .parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.ENGLISH)
                        .withResolverStyle(java.time.format.ResolverStyle.SMART));
            }
            catch (DateTimeException ignored) {}
        }
        // Reached only when no pattern fits.
        throw new IllegalArgumentException("Unsupported date");
    }

    /**
     * Regions are separated by blank lines. If two or more lines of a region qualify on their own,
     * each becomes a message; otherwise the whole region is tried as one multi-line alert, and
     * failing that the single qualifying line, if any, is kept. The LinkedHashSet drops duplicates
     * and keeps first-seen order.
     */
    public static List<String> alerts(String text) {
        LinkedHashSet<String> messages = new LinkedHashSet<>();
        for (String region : text.split("\n\\s*\n")) {
            ArrayList<String> lines = new ArrayList<>();
            for (String line : region.split("\n"))
                if (AlertParser.isFinancial(AlertParser.parse(line), line)) lines.add(line);
            if (lines.size() > 1) {
                messages.addAll(lines);
            } else if (AlertParser.isFinancial(AlertParser.parse(region), region)) {
                messages.add(region);
            } else {
                messages.addAll(lines);
            }
        }
        return new ArrayList<>(messages);
    }

    public static List map(String content, int date, int kind, int rail, int amount, int description) {
        // Fills the first five slots of the nine-slot column array and leaves the rest at 0.
        return StatementImport.map(content, new int[]{date, kind, rail, amount, description, 0, 0, 0, 0}, 0);
    }

    public static long statementAmount(String value) {
        value = value.trim();
        // These placeholder values short-circuit to 0 without parsing.
        if (value.isEmpty() || value.equals("-") || value.equals("0") || value.equals("0.00")) return 0;
        // Currency and CR/DR markers are stripped anywhere, case-insensitively: "Rs. 1,250.00 CR"
        // reaches InboxActivity.amount as "1,250.00".
        return InboxActivity.amount(value.replaceAll("(?i)(?:INR|Rs\\.?|CR|DR)", "").trim());
    }

    /**
     * Mutable holder with defaults for rail, reference and source; the other fields stay null,
     * false or 0 until set.
     */
    static final class StatementRow {
        LocalDate date;
        String kind;
        String rail = "Bank transfer";
        boolean methodIdentified;
        long paise;
        String description;
        String reference = "";
        String key;
        String source = "Statement import";
    }
}
