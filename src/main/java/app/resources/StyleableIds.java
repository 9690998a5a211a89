/*
 * Attribute id arrays, plus index fields that point into imageListPreferenceAttrs. Each index must
 * match the position of its attribute in that array.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class StyleableIds {

    public static int defaultStateC = 0;
    /**
     * iconBackgroundIndex has no initializer, so it is 0, the position of R.attr.iconBackground.
     */
    public static int iconBackgroundIndex;
    public static int iconsIndex = 2;
    public static int defaultIconIndex = 3;
    public static int itemLayoutIndex = 4;
    /**
     * The value is 6 because index 5 holds a fixed id that sits between itemLayout and
     * iconTintKey.
     */
    public static int iconTintKeyIndex = 6;

    public static int[] colorAttrs =
            {
                    2130903083,
                    2130903084,
                    2130903085,
            };
    public static int[] dividerAttrs =
            {
                    2130903326,
            };
    public static int[] imageListPreferenceAttrs =
            {
                    R.attr.iconBackground,
                    2130903197,
                    R.attr.icons,
                    R.attr.defaultIcon,
                    R.attr.itemLayout,
                    2130903201,
                    R.attr.iconTintKey,
            };
    public static int[] paddingAttrs =
            {
                    2130903204,
                    2130903268,
                    2130903272,
                    2130903372,
                    2130903373,
                    2130903374,
            };
}
