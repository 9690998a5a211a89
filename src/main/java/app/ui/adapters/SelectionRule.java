package app.ui.adapters;

import java.util.ArrayList;

/**
 * A verse-code rule parsed from a pipe-separated definition string.
 */
public class SelectionRule {
    public String title;
    public String note;
    boolean matchAll;
    private ArrayList includedCodes;
    private ArrayList allowedCodes;

    /**
     * Expects at least three pipes. With fewer, the substring calls throw.
     */
    public SelectionRule(String definition) {
        // format: c_v,c_v|c_v,c_v or *|title|note
        int i1 = definition.indexOf("|");
        int i2 = definition.indexOf("|", i1 + 1);
        int i3 = definition.indexOf("|", i2 + 1);
        String s;
        String[] a;
        String[] b;

        s = definition.substring(0, i1);
        if (s.length() > 0) {
            b = s.split(",");
            if (b.length > 0) {
                includedCodes = new ArrayList();
                for(String z : b) {
                    a = z.split("_");
                    // Encodes chapter and verse as c*100+v, so for example 3_7 becomes 307. This
                    // is unique only while v stays below 100.
                    includedCodes.add(Integer.parseInt(a[0]) * 100 + Integer.parseInt(a[1]));
                }
            }
        }

        s = definition.substring(i1 + 1, i2);
        if (s.length() > 0) {
            // A bare * means every code is allowed.
            if (s.equals("*"))
                matchAll = true;
            else {
                b = s.split(",");
                if (b.length > 0) {
                    allowedCodes = new ArrayList();
                    for(String z : b) {
                        a = z.split("_");
                        allowedCodes.add(Integer.parseInt(a[0]) * 100 + Integer.parseInt(a[1]));
                    }
                }
            }
        }

        title = definition.substring(i2 + 1, i3);
        note = definition.substring(i3 + 1);
    }

    /**
     * Returns true only for matchAll or an explicit allowed code.
     */
    public boolean allowsCode(int c, int v) {
        if (matchAll)
            return true;

        return (allowedCodes != null && allowedCodes.contains(c * 100 + v))? true : false;
    }

    public boolean containsCode(int c, int v) {
        return (includedCodes != null && includedCodes.contains(c * 100 + v))? true : false;
    }
}
