/*
 * Package-private helpers that read and set a view's elevation directly on View.
 */
package view.compat;

import android.view.View;

public abstract class ViewElevationCompat {
    static float getElevation(View v) {
        return v.getElevation();
    }
    static void setElevation(View v, float elevation) {
        v.setElevation(elevation);
    }
}
