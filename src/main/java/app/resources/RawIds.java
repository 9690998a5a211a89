package app.resources;

/**
 * The single raw resource id.
 */
public abstract class RawIds {
    public static int resourceId1 = 2131558400;
}
