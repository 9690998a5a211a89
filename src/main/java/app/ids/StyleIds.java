/*
 * Holds two public, non-final static int identifiers named for styles.
 */
package app.ids;

public abstract class StyleIds {

    public static int styleIdFirst = 2130903126;

    public static int styleIdSecond = 2130903127;
}
