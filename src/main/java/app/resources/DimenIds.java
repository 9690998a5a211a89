/*
 * Static fields holding dimension resource ids as fixed int literals. None is final, so
 * reassigning one anywhere changes what every reader sees.
 */
package app.resources;

public abstract class DimenIds {
    public static int resourceId1 = 2131034155;
    public static int resourceId2 = 2131034164;
    public static int resourceId3 = 2131034165;
    public static int resourceId4 = 2131034170;
    public static int resourceId5 = 2131034184;
    public static int resourceId6 = 2131034185;
    public static int resourceId7 = 2131034192;
    public static int resourceId8 = 2131034204;
}
