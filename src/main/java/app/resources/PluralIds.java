package app.resources;

/**
 * Plural resource ids stored as static ints.
 */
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
}
