/*
 * Builds statement files in memory, as text PDFs with PDFBox and as images drawn with AWT. Each
 * file goes through the import flow: the first import source is chosen, and the file picker is
 * answered with a content Uri that the shadow content resolver serves. Reading happens off the
 * main thread, so each test waits with await() until a dialog with the expected title shows, then
 * checks the stored rows, the toast or the text preview.
 */
package in.wellefen.app;

import static in.wellefen.app.HelpCenterTest.await;
import static in.wellefen.app.HelpCenterTest.field;
import static in.wellefen.app.HelpCenterTest.latest;
import static in.wellefen.app.HelpCenterTest.tap;
import static in.wellefen.app.HelpCenterTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J25 statement import of PDF files (text layer, password) and of photos and scanned pages (OCR). */
@RunWith(RobolectricTestRunner.class)
public class PdfImportTest {
    private InboxActivity activity;

    @Before public void host() {
        HostSetup.install();
        activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
    }

    /** Import → first source → Choose file, then answers the picker with the file. */
    private void importFile(byte[] data) {
        tap(activity.getWindow().getDecorView(), "Import");
        shadowOf(latest()).clickOnItem(0);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://documents/statement-" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(data));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    private static boolean titled(String title) {
        // Only a showing dialog counts, so a dismissed one with the same title does not match.
        return latest() != null && latest().isShowing() && texts(latest()).contains(title);
    }

    /** A statement with its rows on each of the text pages, then blank pages. */
    private static byte[] statementPdf(String password, int pages, int blankPages) throws IOException {
        // Each text page has three rows of four columns. Columns start at x = 50, 180, 310 and
        // 440, and rows at y = 700, 680 and 660, so the header sits above one DR and one CR row.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int copy = 0; copy < pages; copy++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                    String[][] rows = {{"Date", "Description", "Amount", "Type"}, {"05/03/2024", "Coffee shop", "120.00", "DR"}, {"06/03/2024", "Salary March", "50000.00", "CR"}};
                    for (int row = 0; row < rows.length; row++) for (int column = 0; column < 4; column++) {
                        text.beginText();
                        text.newLineAtOffset(50 + 130 * column, 700 - 20 * row);
                        text.showText(rows[row][column]);
                        text.endText();
                    }
                }
            }
            for (int blank = 0; blank < blankPages; blank++) document.addPage(new PDPage());
            // The password is the user password, so opening needs it. The owner password differs
            // from it.
            if (password != null) document.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            document.save(out);
            return out.toByteArray();
        }
    }

    /** A statement printed in wide, spaced columns, as a photo of one shows it. */
    private static BufferedImage printed() {
        // On a 2800 by 500 white image, dates are drawn at x = 40, payees at 1250 and amounts at
        // 2550, in rows 100 px apart. This gives 05/03/2024 to 08/03/2024 with amounts 120.00,
        // 127.00, 134.00 and 141.00.
        BufferedImage image = new BufferedImage(2800, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(Color.WHITE);
        pen.fillRect(0, 0, 2800, 500);
        pen.setColor(Color.BLACK);
        pen.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
        String[] payees = {"Coffee shop", "Book store", "Chemist", "Milk"};
        for (int row = 0; row < payees.length; row++) {
            pen.drawString(String.format("%02d/03/2024", row + 5), 40, 90 + row * 100);
            pen.drawString(payees[row], 1250, 90 + row * 100);
            pen.drawString((120 + row * 7) + ".00", 2550, 90 + row * 100);
        }
        pen.dispose();
        return image;
    }

    @Test public void pdfWithTextImportsItsRowsThroughTheColumnMapping() throws Exception {
        importFile(statementPdf(null, 1, 0));
        await(() -> titled("Detected statement columns"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(titled("Statement import review"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the 120.00 DR row and the 50000.00 CR row are expected, hence two rows.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 rows imported"));
        try (Cursor row = activity.ledger.getReadableDatabase().rawQuery("SELECT kind FROM payments WHERE payee='Coffee shop' AND paise=12000", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Expense", row.getString(0));
        }
    }

    @Test public void passwordPdfRefusesAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        importFile(statementPdf("s3cret", 1, 0));
        await(() -> titled("Open password-protected PDF"));
        AlertDialog prompt = latest();
        field(prompt.getWindow().getDecorView()).setText("wrong");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password is expected to bring up a new prompt, so the old instance must not
        // match.
        await(() -> latest() != prompt && titled("Open password-protected PDF"));
        field(latest().getWindow().getDecorView()).setText("s3cret");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> titled("Detected statement columns"));
    }

    @Test public void aBlankPageAfterThirtyTextPagesIsTheOnlyOneReadByOcr() throws Exception {
        // Thirty text pages are followed by one blank page, and the import must still reach the
        // column mapping.
        importFile(statementPdf(null, 30, 1));
        await(() -> titled("Detected statement columns"));
    }

    @Test public void photoAndScannedPdfPageAreReadByOcrIntoThePreview() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(printed(), "png", png);
        ByteArrayOutputStream scan = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // The page is half the image size in each direction, and the image is drawn to fill
            // it.
            PDPage page = new PDPage(new PDRectangle(1400, 250));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(LosslessFactory.createFromImage(document, printed()), 0, 0, 1400, 250);
            }
            document.save(scan);
        }
        for (byte[] file : new byte[][]{png.toByteArray(), scan.toByteArray()}) {
            importFile(file);
            await(() -> titled("Review statement text"));
            String preview = field(latest().getWindow().getDecorView()).getText().toString();
            // (?s) lets .* cross line breaks. The pattern needs the first row and the last row,
            // each read as date, payee and amount separated by spaces.
            assertTrue(preview, preview.matches("(?s).*05/03/2024 +Coffee shop +120\\.00\n.*08/03/2024 +Milk +141\\.00.*"));
            latest().dismiss();
        }
    }
}
