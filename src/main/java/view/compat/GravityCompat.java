/*
 * Resolves relative gravity to absolute gravity through the platform on API 17 and later. Older
 * versions only strip the relative flag and ignore layoutDirection.
 */
package view.compat;

import android.os.Build;
import android.view.Gravity;

public abstract class GravityCompat {

    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Gravity.getAbsoluteGravity(gravity, layoutDirection);
        else
            // before API 17 only the relative-direction flag is cleared
            return gravity & ~Gravity.RELATIVE_LAYOUT_DIRECTION;
    }

}
