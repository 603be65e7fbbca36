package in.wellefen.app;

import android.graphics.pdf.content.PdfPageTextContent;

import java.util.function.ToDoubleFunction;

public final class PageValueFunction implements ToDoubleFunction {
    public final int caseIndex;

    public PageValueFunction(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final double applyAsDouble(Object value) {
        // 0 yields the row band and any other index the left edge. A value that is not
        // PdfPageTextContent throws ClassCastException.
        switch (caseIndex) {
            case 0:
                return ImportFiles.rowBand((PdfPageTextContent) value);
            default:
                return ImportFiles.leftEdge((PdfPageTextContent) value);
        }
    }
}
