/*
 * Static fields holding color resource ids as fixed int literals. None is final, so any code can
 * reassign them.
 */
package app.resources;

public abstract class ColorIds {
    public static int resourceId1 = 2131099727;
    public static int resourceId2 = 2131099752;
    public static int resourceId3 = 2131099772;
    public static int resourceId4 = 2131099774;
    public static int resourceId5 = 2131099775;
    public static int resourceId6 = 2131099777;
    public static int resourceId7 = 2131099778;
}
