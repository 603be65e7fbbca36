package in.wellefen.app;

import android.graphics.pdf.content.PdfPageTextContent;

import java.util.function.Predicate;

public final class PdfPageFilter implements Predicate {
    @Override
    public final boolean test(Object value) {
        // Keeps only pages for which hasText holds. Other element types throw ClassCastException.
        return ImportFiles.hasText((PdfPageTextContent) value);
    }
}
