/*
 * Draws one of several outline glyphs chosen by an integer type, using one stroke Paint configured
 * in the constructor. draw maps a 24×24 design grid onto the current bounds, so each case's
 * coordinates are in grid units and are scaled when painting. Alpha and color-filter changes go
 * straight into that Paint and trigger a redraw, and the size passed in is reported as both
 * intrinsic dimensions.
 */
package in.wellefen.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Small stroke glyphs drawn on a 24-unit grid and scaled to the drawable's bounds.
 */
final class SpendIcon extends Drawable {
    /**
     * Selects the glyph in draw; any value without its own case, such as 4 or a negative number,
     * falls through to the default pie glyph.
     */
    private final int type;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpendIcon(int type, int color, int size) {
        this.type = type;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units, not pixels, because it is applied after the canvas is scaled;
        // with 48×48 bounds the scale is 2, so lines render about 3.6 px wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save/restore pair keeps this translate and scale from leaking into whatever the
        // caller draws on the canvas afterwards.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Sets pixels per grid unit on each axis; with bounds 10,10,58,58 the grid point (21,9)
        // lands at (10+42, 10+18), and non-square bounds stretch the glyph.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (type) {
            case 0:
                canvas.drawRoundRect(3, 5, 21, 20, 3, 3, paint);
                canvas.drawLine(3, 9, 21, 9, paint);
                canvas.drawLine(15, 14, 18, 14, paint);
                break;
            case 1:
                canvas.drawLine(5, 20, 5, 15, paint);
                canvas.drawLine(12, 20, 12, 10, paint);
                canvas.drawLine(19, 20, 19, 4, paint);
                break;
            case 2:
                canvas.drawRoundRect(3, 7, 17, 18, 2, 2, paint);
                canvas.drawLine(6, 3, 20, 3, paint);
                canvas.drawLine(21, 5, 21, 14, paint);
                canvas.drawLine(3, 11, 17, 11, paint);
                break;
            case 3:
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawCircle(12, 12, 5, paint);
                canvas.drawCircle(12, 12, 1, paint);
                break;
            case 5:
                canvas.drawCircle(12, 12, 8, paint);
                // Sweeps clockwise from the bottom (90 degrees) through the left to the top,
                // tracing the left half of the circle drawn above a second time.
                canvas.drawArc(4, 4, 20, 20, 90, 180, false, paint);
                canvas.drawLine(12, 4, 12, 20, paint);
                break;
            case 6:
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawArc(9, 6, 15, 12, 180, 250, false, paint);
                canvas.drawLine(12, 12, 12, 14, paint);
                canvas.drawPoint(12, 18, paint);
                break;
            case 7:
                // Two rings with eight short rays around them.
                canvas.drawCircle(12, 12, 3, paint);
                canvas.drawCircle(12, 12, 7, paint);
                for (int index = 0; index < 8; index++) {
                    // Each ray is rotated from a clean state; without this save/restore the
                    // rotations would add up, so the third ray would land at 0+45+90 = 135 degrees
                    // instead of 90.
                    canvas.save();
                    canvas.rotate(index * 45, 12, 12);
                    canvas.drawLine(12, 2, 12, 5, paint);
                    canvas.restore();
                }
                break;
            case 8:
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawCircle(8, 8, 1.3f, paint);
                canvas.drawCircle(15, 7, 1.3f, paint);
                canvas.drawCircle(18, 13, 1.3f, paint);
                canvas.drawCircle(9, 16, 2.5f, paint);
                break;
            default:
                // Pie glyph: a three-quarter sector plus a separate quarter sector.
                canvas.drawArc(3, 3, 21, 21, 0, 270, true, paint);
                canvas.drawArc(7, 3, 21, 17, 270, 90, true, paint);
                break;
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
