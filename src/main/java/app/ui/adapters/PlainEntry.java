/*
 * Plain holder for the four strings HtmlEntryAdapter formats into one row.
 */
package app.ui.adapters;

public class PlainEntry {
    public String label;
    public String body;
    public String note;
    public String footer;
}
