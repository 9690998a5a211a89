/*
 * Binds a list of VerseEntry rows into ListView rows, reusing each row's ItemViewHolder across
 * recycling. getView builds the body as markup from the entry's reference and body for a
 * JustifyTextView, shows its range, and picks a filled or empty bookmark icon from isFlagged. It
 * colors the body when the PositionFilter marks the position. Tapping the icon climbs to its row
 * and ListView to find the position, then toggleFlag passes that entry's chapter and verse to the
 * PositionListener and redraws the list. The setters only store options, which take effect on the
 * next getView.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetra.widget.JustifyTextView;

import app.compat.NotificationHelper;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;
import java.util.Locale;

/**
 * Rows are VerseEntry entries; a null entry is allowed and renders as an invisible row that keeps
 * its slot in the list.
 */
public class VerseEntryAdapter extends ArrayAdapter {
    private final Context context;
    private final List items;
    private VerseEntry.PositionListener clickListener;
    /**
     * Only read when a filter is set; rows the filter marks as highlighted get this body color.
     */
    private int highlightColor;
    private boolean justified;
    private PositionFilter filter;
    Typeface typeface = Typeface.DEFAULT;

    public VerseEntryAdapter(Context context, int textViewResourceId,
                           List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    public void setClickListener(VerseEntry.PositionListener clickListener) {
        this.clickListener = clickListener;
    }
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }
    public void setFilter(PositionFilter filter) {
        this.filter = filter;
    }
    public void setJustified(boolean justified) {
        this.justified = justified;
    }
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Does not change the entry's flag itself; any change must come from the listener, and
     * notifyDataSetChanged makes getView re-read isFlagged to choose the icon.
     */
    public void toggleFlag(int position) {
        VerseEntry item = (VerseEntry) items.get(position);
        if (clickListener != null){
            clickListener.onPositionPicked(item.chapter, item.verse);
        }
        notifyDataSetChanged();

    }

    View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the icon sits exactly two levels below the row root in the item layout, and
            // that the row's direct parent is the ListView; getPositionForView then maps the row
            // back to its adapter position.
            View rowView = (View) v.getParent().getParent();
            ListView listView = (ListView) rowView.getParent();
            int pos = listView.getPositionForView(rowView);
            toggleFlag(pos);
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ItemViewHolder viewHolder;
        VerseEntry item = (VerseEntry) items.get(position);
        if(rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(LayoutIds.itemVerse, null);
            viewHolder = new ItemViewHolder(rowView);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder) rowView.getTag();
        }

        // Recycled rows keep their holder, so a later non-null item restores visibility.
        if (item == null){
            viewHolder.root.setVisibility(View.INVISIBLE);
            return rowView;
        }
        viewHolder.root.setVisibility(View.VISIBLE);
        viewHolder.bodyText.setTypeface(typeface);
        viewHolder.bodyText.setJustified(justified);
        viewHolder.rangeText.setTypeface(typeface);
        // Joins reference and body with a period and a no-break space (char 160) so the two never
        // wrap apart, e.g. reference "3" gives "3." then the no-break space then the body.
        String body = String.format(Locale.US,"%s.%c%s",item.reference,(char)160,item.body);
        // Rewrites newlines as <br/> so line breaks survive as markup in the string passed to
        // fromHtml.
        body = body.replace("\n","<br/>");
        viewHolder.bodyText.setText(NotificationHelper.fromHtml(body, 0), TextView.BufferType.SPANNABLE);
        viewHolder.rangeText.setText(item.range);
        viewHolder.bookmarkIcon.setImageResource(item.isFlagged() ? DrawableIds.bookmarkIcon : DrawableIds.bookmarkEmptyIcon);
        if (filter != null){
            // Rows that are not highlighted take the range text's color, which also clears a
            // highlight left on a recycled row.
            viewHolder.bodyText.setTextColor(filter.isHighlighted(position) ? highlightColor : viewHolder.rangeText.getCurrentTextColor());
        }
        return rowView;
    }

    public interface PositionFilter {
        boolean isHighlighted(int position);
    }

    private class ItemViewHolder{
        View root;
        JustifyTextView bodyText;
        TextView rangeText;
        ImageView bookmarkIcon;
        ItemViewHolder(View root){
            this.root = root;
            bodyText = root.findViewById(ViewIds.body);
            rangeText = root.findViewById(ViewIds.subtitle);
            bookmarkIcon = root.findViewById(ViewIds.action);
            bookmarkIcon.setOnClickListener(bookmarkClickListener);
        }
    }
}
