/*
 * Holds two public, non-final static int identifiers named for themes.
 */
package app.ids;

public abstract class ThemeIds {

    public static int themeIdFirst = 2130771968;

    public static int themeIdSecond = 2130771969;
}
