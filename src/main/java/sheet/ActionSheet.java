/*
 * Rebuilds its rows on each show() from the item list it shares with the adapter, so items added,
 * inserted or cleared take effect at the next show, while colors set by setColor or
 * setTextColorRes last across shows.
 */
package sheet;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.adapters.MenuEntryAdapter;
import app.ui.adapters.MenuEntry;

import java.util.ArrayList;

import widget.BasePopup;

/**
 * A popup list of MenuEntry rows, built by MenuEntryAdapter, shown below an anchor. A click on a
 * row reports its item to the listener, then dismisses the popup.
 */
public class ActionSheet extends BasePopup {
    private final ArrayList<MenuEntry> items = new ArrayList<>();
    /**
     * Built over the same items list, so changes to that list reach it without a new adapter.
     */
    private final MenuEntryAdapter adapter;
    private final LinearLayout container;
    private ItemClickListener listener;
    /**
     * Holds a resolved color, not a resource id; show() applies it to every row label.
     */
    private int textColor;

    public interface ItemClickListener {
        void onItemSelected(MenuEntry item);
    }

    /**
     * orientation is the LinearLayout orientation of the rows (LinearLayout.VERTICAL or HORIZONTAL).
     */
    public ActionSheet(Context context, int orientation) {
        super(context);
        adapter = new MenuEntryAdapter(context, LayoutIds.itemMenu, items);
        container = new LinearLayout(context);
        container.setOrientation(orientation);
        setContentView(container);
    }

    public void setColor(int color) {
        container.setBackgroundColor(color);
    }

    public void setTextColorRes(int resId) {
        textColor = getContext().getResources().getColor(resId);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(MenuEntry item) {
        items.add(item);
    }

    public void insertItem(int index, MenuEntry item) {
        // ArrayList rules apply: index must lie from 0 to the current size, else
        // IndexOutOfBoundsException.
        items.add(index, item);
    }

    public void clear() {
        items.clear();
    }

    public void show(View anchor) {
        // Drops rows from any earlier show, so repeated calls don't stack duplicates.
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Final per iteration, so each click listener reports its own entry.
            final MenuEntry item = items.get(i);
            // Passes null as the recycled view, so no view from a previous show is offered back.
            View row = adapter.getView(i, null, container);
            ((TextView) row.findViewById(ViewIds.label)).setTextColor(textColor);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemSelected(item);
                    dismiss();
                }
            });
            container.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        show();
        // Anchors the popup under the given view after the base show() call; the grow animation
        // then starts on the row container.
        popupWindow.showAsDropDown(anchor);
        container.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimationStyle.GROW_FROM_CENTER.getAnimation(true)));
    }
}
