/*
 * Casts a widget manager passed as Object and returns one widget's options bundle.
 */
package app.compat;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

abstract class AppWidgetCompat {

    static Bundle getWidgetOptions(Object object, int id) {
        return ((AppWidgetManager) object).getAppWidgetOptions(id);
    }
}
