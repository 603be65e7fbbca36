/*
 * Stand-in for Android's android.graphics.pdf.PdfDocument, which Robolectric does not implement:
 * a Robolectric shadow that writes the pages with Apache PDFBox. Each page's canvas keeps the text
 * the app draws (drawText with a position), and finishPage sets it at that position. Registered
 * through `shadows=` in src/test/resources/robolectric.properties.
 */
package host;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private PDDocument document;
    private final List<Object[]> runs = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        runs.clear();
        Canvas canvas = new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                runs.add(new Object[]{text, x, y, paint.getTextSize()});
            }
        };
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /** Helvetica covers Latin-1; other characters (such as ₹) are written as '?'. */
    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        PDPage sheet = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), page.getInfo().getPageHeight()));
        document.addPage(sheet);
        try (PDPageContentStream content = new PDPageContentStream(document, sheet)) {
            for (Object[] run : runs) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), (Float) run[3]);
                content.newLineAtOffset((Float) run[1], page.getInfo().getPageHeight() - (Float) run[2]);
                content.showText(((String) run[0]).replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                content.endText();
            }
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}
