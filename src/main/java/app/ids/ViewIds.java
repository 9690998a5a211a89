/*
 * Holds four public, non-final static int identifiers named for views.
 */
package app.ids;

public abstract class ViewIds {

    public static int viewIdFirst = 2131034140;

    public static int viewIdSecond = 2131034141;

    public static int viewIdThird = 2131034200;

    public static int viewIdFourth = 2131034201;
}
