/*
 * Static resource-id fields: ten fixed numbers, then eight animation ids read from R and grouped
 * as in and out pairs.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class PluralIds {
	public static int resourceId1 = 2131689479;
	public static int resourceId2 = 2131689480;
	public static int resourceId3 = 2131689481;
	public static int resourceId4 = 2131689482;
	public static int resourceId5 = 2131689484;
	public static int resourceId6 = 2131689485;
	public static int resourceId7 = 2131689486;
	public static int resourceId8 = 2131689487;
	public static int resourceId9 = 2131689488;
	public static int resourceId10 = 2131689489;
	/**
	 * Each animation comes as an In and Out pair (from left, from right, from center, and
	 * reflect), so a caller can take the matching halves of one pair.
	 */
	public static int growFromLeftIn = R.anim.grow_from_left_in;
	public static int growFromLeftOut = R.anim.grow_from_left_out;
	public static int growFromRightIn = R.anim.grow_from_right_in;
	public static int growFromRightOut = R.anim.grow_from_right_out;
	public static int growFromCenterIn = R.anim.grow_from_center_in;
	public static int growFromCenterOut = R.anim.grow_from_center_out;
	public static int reflectIn = R.anim.reflect_in;
	public static int reflectOut = R.anim.reflect_out;
}
