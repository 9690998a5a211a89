package spans;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Applies a shadow layer to the styled characters; radius and offsets are passed to the paint
 * unchanged.
 */
public class ShadowStyle extends CharacterStyle {

    private int shadowRadius;
    private int shadowDx;
    private int shadowDy;
    private int shadowColor;

    public ShadowStyle(int shadowRadius, int shadowDx, int shadowDy, int shadowColor) {
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        this.shadowColor = shadowColor;
    }

    /**
     * Updates the text appearance parameters.
     *
     * @param tp the object that holds the current drawing properties
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }
}
