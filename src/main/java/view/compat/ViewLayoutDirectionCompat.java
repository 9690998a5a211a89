/*
 * Returns the view's layout direction straight from View, with no version check.
 */
package view.compat;

import android.view.View;

public abstract class ViewLayoutDirectionCompat {
    public static int getLayoutDirection(View v) {
        return v.getLayoutDirection();
    }
}
