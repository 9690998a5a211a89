package sheet;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.adapters.FilterEntryAdapter;
import app.ui.adapters.MenuItem2;

import java.util.ArrayList;

import widget.BasePopup;

/**
 * A popup list of MenuItem2 rows, built by FilterEntryAdapter, shown below an anchor. A click on a
 * row reports its item to the listener, then dismisses the popup.
 */
public class ActionSheet extends BasePopup {
    private final ArrayList<MenuItem2> items = new ArrayList<>();
    private final FilterEntryAdapter adapter;
    private final LinearLayout container;
    private ItemClickListener listener;
    private int textColor;

    public interface ItemClickListener {
        void onItemSelected(MenuItem2 item);
    }

    /**
     * orientation is the LinearLayout orientation of the rows (1 is vertical).
     */
    public ActionSheet(Context context, int orientation) {
        super(context);
        adapter = new FilterEntryAdapter(context, LayoutIds.resourceId10, items);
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

    public void addItem(MenuItem2 item) {
        items.add(item);
    }

    public void insertItem(int index, MenuItem2 item) {
        items.add(index, item);
    }

    public void clear() {
        items.clear();
    }

    public void show(View anchor) {
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final MenuItem2 item = items.get(i);
            View row = adapter.getView(i, null, container);
            ((TextView) row.findViewById(ViewIds.resourceId32)).setTextColor(textColor);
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
        popupWindow.showAsDropDown(anchor);
        container.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimationStyle.GROW_FROM_CENTER.getAnimation(true)));
    }
}
