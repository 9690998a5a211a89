/*
 * Lists VerseEntry items as rows with a bold title, a body in a JustifyTextView, and a range
 * subtitle. Tapping a row's action image finds its list position and reports the entry's chapter
 * and verse to the OnRowActionListener. The item is then removed and the list refreshes. Typeface
 * and justification settings apply to rows bound after they are set.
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

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;
import java.util.Locale;

public class JustifiedEntryAdapter extends ArrayAdapter {

    /**
     * Receives the chapter and verse of an entry just before removeFlag removes it.
     */
    public interface OnRowActionListener {
        void onRowAction(int c, int v);
    }

    Context context;
    List items;
    Typeface typeface = Typeface.DEFAULT;

    private OnRowActionListener listener;
    private boolean justified;

    public JustifiedEntryAdapter(Context context, int resourceId, List objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.items = objects;
    }

    public void setRowListener(OnRowActionListener listener) {
         this.listener = listener;
    }

    public void setJustified(boolean justified) {
        this.justified = justified;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Reads the entry before removing it, so the listener still gets its chapter and verse. The
     * item is removed whether or not a listener is set. The position must be valid, or get and
     * remove throw.
     */
    public void removeFlag(int position) {
        VerseEntry item = (VerseEntry) items.get(position);
        if (listener != null)
            listener.onRowAction(item.chapter, item.verse);
        items.remove(position);
        this.notifyDataSetChanged();
    }

    private class JustifiedRowHolder {
        View rootView;
        TextView titleView;
        JustifyTextView bodyView;
        TextView subtitleView;
        ImageView actionButton;
        public boolean selected = false;

        JustifiedRowHolder(View row) {
            rootView = row;
            titleView = (TextView) row.findViewById(ViewIds.title);
            bodyView = (JustifyTextView) row.findViewById(ViewIds.body);
            subtitleView = (TextView) row.findViewById(ViewIds.subtitle);
            actionButton = (ImageView) row.findViewById(ViewIds.action);
            actionButton.setOnClickListener(view -> onActionClick(view));
        }

        /**
         * Climbs two parents from the action image to reach the row. So the image must sit exactly
         * two levels under the itemNote root, and the row must be a direct child of a ListView, or
         * the casts fail.
         */
        private void onActionClick(View v) {
            View row = (View) v.getParent().getParent();
            ListView lv = (ListView) (row.getParent());
            int position = lv.getPositionForView(row);
            JustifiedEntryAdapter.this.removeFlag(position);
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        JustifiedRowHolder holder;
        VerseEntry item = (VerseEntry) items.get(position);

        // a recycled row whose holder is flagged as selected gets inflated anew
        if (row == null || ((JustifiedRowHolder) row.getTag()).selected) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout id given to the constructor goes only to the superclass; rows here always
            // come from itemNote.
            row = inflater.inflate(LayoutIds.itemNote, null);
            holder = new JustifiedRowHolder(row);
            row.setTag(holder);
        }
        else {
            holder = (JustifiedRowHolder) row.getTag();
        }

        if (item == null) {
            holder.rootView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.rootView.setVisibility(View.VISIBLE);
            holder.titleView.setTypeface(typeface, Typeface.BOLD);
            holder.titleView.setText(item.label);
            holder.bodyView.setTypeface(typeface);
            // Justification is reapplied on every bind, so recycled rows follow the current
            // setJustified value.
            holder.bodyView.setJustified(justified);
            // %c prints the int 160 as the character with that code point, between the dot and the
            // body. For example, reference 5 and body "a\nb" give 5., that character, then a\nb;
            // the newline becomes <br/> before the HTML is parsed.
            Object[] args = new Object[] {item.reference, 160, item.body};
            holder.bodyView.setText(
                    NotificationHelper.fromHtml(String.format(Locale.US, "%s.%c%s", args).replace("\n", "<br/>"), 0),
                    TextView.BufferType.SPANNABLE);
            holder.subtitleView.setTypeface(typeface);
            holder.subtitleView.setText(item.range);
        }

        return row;
    }

}
