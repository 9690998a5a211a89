/*
 * Shows search hits as VerseEntry rows with a title, an optional Pali passage above the body, and
 * a bookmark icon. Each bind builds a spannable text, bolds every match of the highlight pattern
 * and italicizes the Pali part. Tapping the bookmark resolves the row's list position and passes
 * the entry's chapter and verse to the PositionListener, then redraws so the icon follows
 * VerseEntry.isFlagged.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.compat.NotificationHelper;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.nortetra.dhammapada.TextLoader;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends ArrayAdapter {
    private final List items;
    private VerseEntry.PositionListener listener;
    private final Context context;
    /**
     * Inserted raw into a regex after the (?im) flags, so regex characters in it act as syntax. A
     * null value compiles as the literal text null.
     */
    String highlightPattern;
    Typeface typeface = Typeface.DEFAULT;
    private boolean showDiacritics;

    private class ResultHolder {
        View rootView;
        TextView titleView;
        TextView textView;
        TextView subtitleView;
        ImageView bookmarkView;
        ResultHolder(View row) {
            rootView = row;
            titleView = (TextView) row.findViewById(ViewIds.title);
            textView = (TextView) row.findViewById(ViewIds.body);
            subtitleView = (TextView) row.findViewById(ViewIds.subtitle);

            bookmarkView = (ImageView)row.findViewById(ViewIds.action);
            bookmarkView.setOnClickListener(clickListener);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks two parents up from the bookmark image to reach the row. So the image must sit
            // exactly two levels deep in itemResult, and the row must be a ListView child.
            View row = (View)v.getParent().getParent();
            ListView lv = (ListView)(row.getParent());
            int position = lv.getPositionForView(row);
            SearchResultAdapter.this.toggleFlag(position);
        }
    };

    public SearchResultAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    public void setListener(VerseEntry.PositionListener listener) {
        this.listener = listener;
    }

    public void setHighlight(String pattern) {
        this.highlightPattern = pattern;
    }

    public void setShowDiacritics(boolean showDiacritics) {
        this.showDiacritics = showDiacritics;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Does not change the item itself. The icon changes only if the listener changes what
     * VerseEntry.flagChecker reports.
     */
    public void toggleFlag(int position) {
        VerseEntry item = (VerseEntry)items.get(position);
        if (listener != null)
            listener.onPositionPicked(item.chapter, item.verse);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ResultHolder holder;
        VerseEntry item = (VerseEntry) items.get(position);

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(LayoutIds.itemResult, null);
            holder = new ResultHolder(row);
            row.setTag(holder);
        }
        else {
            holder = (ResultHolder) row.getTag();
        }

        if (item == null) {
            holder.rootView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.rootView.setVisibility(View.VISIBLE);
            holder.titleView.setTypeface(typeface, Typeface.BOLD);
            holder.titleView.setText(String.format(Locale.US, "%s : %s", item.label, item.reference));
            holder.textView.setTypeface(typeface);

            String paliLine = "";
            SpannableStringBuilder rowText = new SpannableStringBuilder();
            // An empty paliText adds nothing, so the body starts at offset 0. Otherwise the Pali
            // text, with or without diacritics, comes first, followed by a blank line.
            if (item.paliText.length() > 0)
                paliLine += (showDiacritics? item.paliText : TextLoader.removeDiacritics(item.paliText)) + "\n\n";

            rowText.append(paliLine);
            // Body newlines become <br/> because HTML parsing would otherwise fold them into
            // spaces.
            rowText.append(NotificationHelper.fromHtml(item.body.toString().replace("\n", "<br/>"), 0));

            // (?im) makes matching case-insensitive and multiline. The pattern is compiled again
            // on every bind.
            Pattern pattern = Pattern.compile("(?im)" + highlightPattern);
            // Matches run on text with diacritics removed while the spans go on rowText. The offsets
            // line up only if removing diacritics keeps the length unchanged.
            Matcher matcher = pattern.matcher(TextLoader.removeDiacritics(rowText.toString()));
            while (matcher.find()) {
                rowText.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The italic span ends at paliText.length(), before the two added newlines. For
            // example, a 12-character Pali text is italicized over offsets 0 to 12, and the body
            // starts at 14.
            if (item.paliText.length() > 0)
                rowText.setSpan(new StyleSpan(Typeface.ITALIC), 0, item.paliText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.textView.setText(rowText);

            holder.subtitleView.setTypeface(typeface);
            holder.subtitleView.setText(item.range);

            // The icon is picked from isFlagged on every bind, so a recycled row never keeps
            // another entry's icon.
            holder.bookmarkView.setImageResource(item.isFlagged() ? DrawableIds.bookmarkIcon : DrawableIds.bookmarkEmptyIcon);
        }

        return row;
    }
}
