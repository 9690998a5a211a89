/*
 * Builds one verse row from a text line and its Pali line, each in the form range.text, with |
 * turned into newlines. Flag state is not stored per entry; it is asked of the static flagChecker.
 */
package app.ui.adapters;

public class VerseEntry {
    public String label;
    public String reference;
    public String paliText;
    public int chapter;
    public int verse;
    public CharSequence body;
    public String range;
    public int count;

    public interface PositionListener {
        void onPositionPicked(int chapter, int verse);
    }

    public static interface PositionPredicate {
        boolean isFlagged(int chapter, int verse);
    }

    /**
     * Shared by all entries. While it is null, isFlagged returns false.
     */
    public static PositionPredicate flagChecker;

    public boolean isFlagged() {
        return VerseEntry.flagChecker != null && VerseEntry.flagChecker.isFlagged(chapter, verse);
    }

    public VerseEntry(String line, String paliLine) {
        int dot, dash;
        // Requires a dot in line. Without one, indexOf returns -1 and substring throws.
        dot = line.indexOf(".");
        range = line.substring(0, dot);
        dash = range.indexOf("-");
        // A range such as 5-8 gives count 8 - 5 + 1 = 4. A range with no dash, or one that starts
        // with a dash, counts 1.
        if (dash > 0) {
            int first = Integer.parseInt(range.substring(0, dash));
            count = Integer.parseInt(range.substring(dash + 1)) - first + 1;
        }
        else
            count = 1;
        body = line.substring(dot + 1).replace("|", "\n");

        // If paliLine has no dot, the whole of paliLine becomes the Pali text.
        dot = paliLine.indexOf(".");
        paliText = paliLine.substring(dot + 1).replace("|", "\n");
    }
}
