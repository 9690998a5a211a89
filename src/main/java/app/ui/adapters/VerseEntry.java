package app.ui.adapters;

/**
 * A verse row built from two "range.text" strings, using | as the line break.
 */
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

    public static PositionPredicate flagChecker;

    /**
     * A static checker shared by all entries. With no checker set, nothing counts as selected.
     */
    public boolean isFlagged() {
        return VerseEntry.flagChecker != null && VerseEntry.flagChecker.isFlagged(chapter, verse);
    }

    public VerseEntry(String r, String t) {
        int i, j;
        // Requires a dot in r. Without one, indexOf returns -1 and substring throws.
        i = r.indexOf(".");
        range = r.substring(0, i);
        j = range.indexOf("-");
        if (j > 0) {
            int first = Integer.parseInt(range.substring(0, j));
            // For "12-15" the count is 15-12+1, which is 4. A plain number gives a count of 1.
            count = Integer.parseInt(range.substring(j + 1)) - first + 1;
        }
        else
            count = 1;
        body = r.substring(i + 1).replace("|", "\n");

        // If t has no dot, the whole of t becomes the Pali text.
        i = t.indexOf(".");
        paliText = t.substring(i + 1).replace("|", "\n");
    }
}
