/*
 * Sets the view's vertical translation directly on View, with no version check.
 */
package view.compat;

import android.view.View;

public abstract class ViewTranslationCompat {
    public static void setTranslationY(View v, float translationY) {
        v.setTranslationY(translationY);
    }
}
