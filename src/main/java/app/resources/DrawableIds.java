/*
 * Static fields holding drawable resource ids, some as fixed numbers and some read from the
 * generated R class. Callers pass these ids to image and notification calls rather than naming R
 * themselves.
 */
package app.resources;

import com.nortetra.dhammapada.R;

/**
 * Drawable resource ids. SearchResultAdapter and VerseEntryAdapter use bookmarkEmptyIcon and
 * bookmarkIcon as the two bookmark icon states.
 */
public abstract class DrawableIds {
    public static int resourceId1 = 2131165225;
    public static int resourceId2 = 2131165226;
    public static int resourceId3 = 2131165227;
    public static int resourceId4 = 2131165238;
    public static int resourceId5 = 2131165239;
    public static int resourceId6 = 2131165240;
    public static int bookmarkEmptyIcon = R.drawable.ic_full_bookmark_empty;
    public static int bookmarkIcon = R.drawable.ic_full_bookmark;
    public static int resourceId9 = 2131165244;
    public static int resourceId10 = 2131165249;
    public static int resourceId11 = 2131165250;
    public static int resourceId12 = 2131165253;
    public static int resourceId13 = 2131165254;
    public static int resourceId14 = 2131165255;
    public static int resourceId15 = 2131165256;
    public static int resourceId16 = 2131165261;
    public static int resourceId17 = 2131165263;
    public static int resourceId18 = 2131165265;
    public static int resourceId19 = 2131165266;
    public static int resourceId20 = 2131165267;
    public static int resourceId21 = 2131165269;
    public static int resourceId22 = 2131165270;
    public static int resourceId23 = 2131165271;
    /**
     * background1 to background3 are read from R, so they always match the drawables in the
     * current resource build.
     */
    public static int background1 = R.drawable.background_ouk;
    public static int background2 = R.drawable.background_amber;
    public static int background3 = R.drawable.background_waterlily;
    /**
     * notificationIcon and legacyNotificationIcon are two separate drawables; choosing between
     * them is left to the caller.
     */
    public static int notificationIcon = R.drawable.ic_notification;
    public static int legacyNotificationIcon = R.drawable.ic_launcher;
    /**
     * speakIcon and stopSpeakIcon point at the play and stop drawables from R.
     */
    public static int speakIcon = R.drawable.ic_full_play;
    public static int stopSpeakIcon = R.drawable.ic_stop;
}
