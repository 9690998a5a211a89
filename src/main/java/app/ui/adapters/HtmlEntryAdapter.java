/*
 * Shows PlainEntry items in a list, each row being one bold label rendered from HTML. A static
 * template formats the entry fields. A ViewHolder kept in the row tag lets a recycled row skip its
 * findViewById lookup.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.resources.ViewIds;

import java.util.List;

public class HtmlEntryAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResId;
    private final List items;
    /**
     * Shared by every instance, so setTemplate changes all HtmlEntryAdapter lists at once. It must
     * be set before getView runs, because String.format needs a non-null format.
     */
    private static String htmlTemplate;

    Typeface typeface = Typeface.DEFAULT;

    public HtmlEntryAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.items = objects;
    }

    /**
     * Turns newlines into <br/> and appends a small bracketed %s. For example, "A\nB" becomes
     * "A<br/>B <small>(%s)</small>". The %s markers take label, body, note and footer in order,
     * and String.format ignores extra arguments.
     */
    public static void setTemplate(String template) {
        htmlTemplate = template.replace("\n", "<br/>") + " <small>(%s)</small>";
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    private class ViewHolder {
        View rootView;
        TextView labelView;

        ViewHolder(View row) {
            rootView = row;
            labelView = (TextView) row.findViewById(ViewIds.label);
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;
        PlainEntry item = (PlainEntry) items.get(position);

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(this.layoutResId, null);
            holder = new ViewHolder(row);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }

        // A null item hides the row; a recycled row is made visible again for a real item.
        if (item == null) {
            holder.rootView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.rootView.setVisibility(View.VISIBLE);
            // The typeface is set on every bind, so recycled rows pick up the latest value from
            // setTypeface.
            holder.labelView.setTypeface(typeface, Typeface.BOLD);
            holder.labelView.setText(Html.fromHtml(String.format(htmlTemplate, item.label, item.body, item.note, item.footer)));
        }

        return row;
    }
}
