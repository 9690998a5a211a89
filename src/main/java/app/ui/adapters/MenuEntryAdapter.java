/*
 * Binds MenuEntry items to rows inflated from itemMenu, setting each row's label and left icon and
 * showing or hiding its check view. A MenuRowHolder kept in the row tag caches the views so
 * recycled rows skip the lookup.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import app.compat.NotificationHelper;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;

/**
 * Lists MenuEntry entries with an optional icon and a check marker.
 */
public class MenuEntryAdapter extends ArrayAdapter implements Filterable
{
    private final Context context;
    private final List items;
    private class MenuRowHolder {
        View rootView;
        TextView labelView;
        View checkView;

        MenuRowHolder(View row) {
            rootView = row;
            labelView = (TextView) row.findViewById(ViewIds.label);
            checkView = (View) row.findViewById(ViewIds.check);
        }
    }

    public MenuEntryAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        MenuRowHolder holder;
        MenuEntry item = (MenuEntry) items.get(position);

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout id given to the constructor goes only to the superclass; rows here always
            // come from itemMenu.
            row = inflater.inflate(LayoutIds.itemMenu, null);
            holder = new MenuRowHolder(row);
            row.setTag(holder);
        }
        else {
            holder = (MenuRowHolder) row.getTag();
        }

        // A null entry only hides the row and leaves its old text and icon in place.
        if (item == null) {
            holder.rootView.setVisibility(View.INVISIBLE);
        }
        else {
            // isVisible drives the check marker, not the row. False gives GONE, so the marker
            // takes no space.
            holder.checkView.setVisibility(item.isVisible()? View.VISIBLE : View.GONE);
            holder.labelView.setText(item.getText());
            // An icon id of 0 means no icon, so a recycled row's earlier icon is cleared.
            if (item.getIconRes() != 0) {
                // The drawable is placed on the label's left at its intrinsic size.
                Drawable d = NotificationHelper.getDrawable(getContext(), item.getIconRes());
                holder.labelView.setCompoundDrawablesWithIntrinsicBounds(d, null,  null,  null);
            } else {
                holder.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null,  null,  null);
            }
            holder.rootView.setVisibility(View.VISIBLE);
        }

        return row;
    }
}
