/*
 * Resolves a color resource id to its color through the given context.
 */
package app.compat;

import android.content.Context;

abstract class ContextColorCompat {

    static int getColor(final Context context, final int id) {
        return context.getColor(id);
    }
}
