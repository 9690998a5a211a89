/*
 * Static int fields holding attribute resource ids; only themeColor is read from the generated R
 * class.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class AttrIds {
	public static int resourceId1 = 2130771975;
	public static int resourceId2 = 2130771976;
	public static int resourceId3 = 2130771979;
	public static int resourceId4 = 2130771980;
	public static int themeColor = R.attr.themeColor;
}
