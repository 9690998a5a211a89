/*
 * Sets a text view's four compound drawables by start and end instead of left and right, so they
 * swap sides in right-to-left layouts; the drawables keep the bounds they already have.
 */
package app.compat;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

abstract class TextViewCompat {

    static void setRelativeDrawables(final TextView textView,
                                     final Drawable start,
                                     final Drawable top,
                                     final Drawable end,
                                     final Drawable bottom) {
        textView.setCompoundDrawablesRelative(start, top, end, bottom);
    }
}
