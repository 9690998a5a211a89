/*
 * Parses a pipe-separated rule into two sets of chapter-verse codes plus a title and a note, then
 * answers membership queries. Each code is chapter * 100 + verse.
 */
package app.ui.adapters;

import java.util.ArrayList;

public class SelectionRule {
    public String title;
    public String note;
    boolean matchAll;
    private ArrayList includedCodes;
    private ArrayList allowedCodes;

    public SelectionRule(String definition) {
        // format: c_v,c_v|c_v,c_v or *|title|note
        int firstPipe = definition.indexOf("|");
        // The definition needs three pipes. With fewer, a later substring gets -1 and throws.
        int secondPipe = definition.indexOf("|", firstPipe + 1);
        int thirdPipe = definition.indexOf("|", secondPipe + 1);
        String field;
        String[] chapterVerse;
        String[] codes;

        field = definition.substring(0, firstPipe);
        if (field.length() > 0) {
            codes = field.split(",");
            if (codes.length > 0) {
                includedCodes = new ArrayList();
                for(String code : codes) {
                    chapterVerse = code.split("_");
                    // For example, "3_12" gives 3 * 100 + 12 = 312. A code without an underscore
                    // throws ArrayIndexOutOfBoundsException, and a non-number throws
                    // NumberFormatException.
                    includedCodes.add(Integer.parseInt(chapterVerse[0]) * 100 + Integer.parseInt(chapterVerse[1]));
                }
            }
        }

        field = definition.substring(firstPipe + 1, secondPipe);
        if (field.length() > 0) {
            // A lone * matches every position and leaves allowedCodes null.
            if (field.equals("*"))
                matchAll = true;
            else {
                codes = field.split(",");
                if (codes.length > 0) {
                    allowedCodes = new ArrayList();
                    for(String code : codes) {
                        chapterVerse = code.split("_");
                        allowedCodes.add(Integer.parseInt(chapterVerse[0]) * 100 + Integer.parseInt(chapterVerse[1]));
                    }
                }
            }
        }

        title = definition.substring(secondPipe + 1, thirdPipe);
        note = definition.substring(thirdPipe + 1);
    }

    /**
     * An empty second field leaves matchAll false and allowedCodes null, so nothing is allowed.
     */
    public boolean allowsCode(int chapter, int verse) {
        if (matchAll)
            return true;

        return allowedCodes != null && allowedCodes.contains(chapter * 100 + verse);
    }

    /**
     * The first field has no wildcard; if it is empty, no code is contained.
     */
    public boolean containsCode(int chapter, int verse) {
        return includedCodes != null && includedCodes.contains(chapter * 100 + verse);
    }
}
