package view.compat;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Static helpers that call the View method directly, with no version check. setBackground is
 * public; the others are package-private.
 */
public abstract class ViewCompatBase {
    static boolean getFitsSystemWindows(View v) {
        return v.getFitsSystemWindows();
    }

    static void postInvalidate(View v) {
        v.postInvalidateOnAnimation();
    }

    public static void setBackground(View v, Drawable background) {
        v.setBackground(background);
    }
}
