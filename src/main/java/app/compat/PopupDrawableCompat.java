/*
 * Forwards popup elevation and drawable lookup by resource id straight to the platform calls that
 * take them.
 */
package app.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

abstract class PopupDrawableCompat {

    static void setElevation(final PopupWindow popup, final float elevation) {
        popup.setElevation(elevation);
    }

    static Drawable getDrawable(final Context context, final int id) {
        return context.getDrawable(id);
    }
}
