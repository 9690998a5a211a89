/*
 * Static fields for style ids: four fixed numbers plus the default and dark application themes,
 * read from R.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class StyleIds {
    public static int resourceId1 = 2131820544;
    public static int resourceId2 = 2131820547;
    public static int resourceId3 = 2131820548;
    public static int resourceId4 = 2131820549;
    public static int themeDefault = R.style.AppTheme;
    public static int themeAlternate = R.style.AppTheme_Dark;
}
