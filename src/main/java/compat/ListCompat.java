package compat;

import android.view.View;
import android.widget.ListView;

/**
 * ListView helpers.
 */
public class ListCompat {
    /**
     * Scrolls so the row at position sits in the middle of the list, taking the first visible row's
     * height as the row height.
     */
    public static void centerItem(ListView list, int position) {
        View row = list.getChildAt(0);
        int rowHeight = row == null ? 0 : row.getHeight();
        // Example: a list 1000 high with 100-high rows gives an offset of 450, so the row spans
        // 450 to 550. With no child yet, the row's top sits at the middle.
        list.setSelectionFromTop(position, (list.getHeight() - rowHeight) / 2);
    }
}
