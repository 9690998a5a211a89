/*
 * Replaces a run of text with an outlined copy of itself. getSize reserves the text width plus one
 * stroke width per side, and draw strokes in the span color, then fills in the paint's own color.
 */
package spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class OutlineSpan extends ReplacementSpan {

    private final int color;
    private final float strokeWidth;

    public OutlineSpan(int color, float strokeWidth){
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Copies the paint's metrics so the span leaves the line height unchanged.
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        if (fontMetricsInt != null && fm != null) {
            fontMetricsInt.bottom = fm.bottom;
            fontMetricsInt.top = fm.top;
            fontMetricsInt.ascent = fm.ascent;
            fontMetricsInt.descent = fm.descent;
            fontMetricsInt.leading = fm.leading;
        }
        int size = (int) paint.measureText(text, start, end);
        // For example, 50 px of text with strokeWidth 3 reserves 56 px, and empty text stays 0;
        // the compound assignment truncates the float sum to int.
        if (size > 0)
            size += strokeWidth * 2;
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Shifting both passes right by strokeWidth keeps the outline's left edge inside the
        // reserved width.
        canvas.drawText(text, start, end, x + strokeWidth, y, paint);
        paint.setColor(oldColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, start, end, x + strokeWidth, y, paint);
    }
}
