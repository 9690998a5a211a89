/*
 * Makes covered characters draw as outlines only: the paint switches to the span's color and to
 * STROKE style at the given width, so glyphs are not filled.
 */
package spans;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class OutlineStyle extends CharacterStyle {

    private final int color;
    private final float strokeWidth;

    public OutlineStyle(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(color);
        tp.setStyle(Paint.Style.STROKE);
        tp.setStrokeWidth(strokeWidth);
    }
}
