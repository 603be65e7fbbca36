/*
 * Stand-in for Android's android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): size,
 * positioned text runs and rendering of one page of the PDFBox document.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
        this.index = index;
    }

    /** Width in points, as on Android. */
    @Implementation
    protected int getWidth() {
        return (int) document.getPage(index).getCropBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) document.getPage(index).getCropBox().getHeight();
    }

    /** One run per stretch of text that PDFBox sets apart by a gap, with its box in points from the top left. */
    @Implementation
    protected List<PdfPageTextContent> getTextContents() throws IOException {
        List<PdfPageTextContent> runs = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                TextPosition first = positions.get(0), last = positions.get(positions.size() - 1);
                runs.add(new PdfPageTextContent(text, List.of(new RectF(first.getXDirAdj(),
                        first.getYDirAdj() - first.getHeightDir(), last.getXDirAdj() + last.getWidthDirAdj(), first.getYDirAdj()))));
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(index + 1);
        stripper.setEndPage(index + 1);
        stripper.getText(document);
        return runs;
    }

    /**
     * Draws the page content over the bitmap's pixels, scaled to the whole bitmap (the app passes
     * no clip and no matrix).
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // The render mode is ignored and the bitmap's config is not checked, whereas Android
        // throws for a destination bitmap that is not ARGB_8888.
        int width = destination.getWidth(), height = destination.getHeight();
        BufferedImage content = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pen = content.createGraphics();
        pen.setBackground(new Color(0, true));
        new PDFRenderer(document).renderPageToGraphics(index, pen, width / (float) getWidth(), height / (float) getHeight());
        pen.dispose();
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        page.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D over = page.createGraphics();
        over.drawImage(content, 0, 0, null);
        over.dispose();
        destination.setPixels(page.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        // A second close does nothing here, whereas Android's Page.close throws
        // IllegalStateException once the page is already closed.
        document = null;
    }
}
