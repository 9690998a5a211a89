/*
 * Parses an HTML string into styled text, passing the parser's option flags through unchanged.
 */
package app.compat;

import android.text.Html;
import android.text.Spanned;

public abstract class HtmlCompat {

    static Spanned fromHtml(final String text, final int options) {
        return Html.fromHtml(text, options);
    }
}
