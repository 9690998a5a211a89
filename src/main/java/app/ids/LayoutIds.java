/*
 * Holds two public, non-final static int identifiers named for layouts.
 */
package app.ids;

public abstract class LayoutIds {

    public static int layoutIdFirst = 2131165206;

    public static int layoutIdSecond = 2131165207;
}
