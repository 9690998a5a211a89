// Stand-in for the third-party com.warkiz IndicatorSeekBar library, which no registry here serves.
package com.warkiz.widget;

import android.content.Context;
import android.util.TypedValue;

public class SizeUtils {
    /**
     * dp to whole pixels for the context's display.
     */
    public static int a(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
