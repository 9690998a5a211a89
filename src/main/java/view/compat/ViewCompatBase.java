package view.compat;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Package-private static helpers that call the View method directly, with no version check.
 */
public abstract class ViewCompatBase {
    static boolean getFitsSystemWindows(View v) {
        return v.getFitsSystemWindows();
    }

    static void postInvalidate(View v) {
        v.postInvalidateOnAnimation();
    }

    static void setBackground(View v, Drawable background) {
        v.setBackground(background);
    }
}
