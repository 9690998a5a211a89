/*
 * Static fields holding layout resource ids used when inflating views. Ids read from R stay in
 * step with the resources, while the numbered fields keep fixed values.
 */
package app.resources;

import com.nortetra.dhammapada.R;

/**
 * Layout resource ids. itemMenu, itemNote and itemResult are the rows for
 * MenuEntryAdapter, JustifiedEntryAdapter and SearchResultAdapter. Each must contain every view
 * id its holder looks up.
 */
public abstract class LayoutIds {
    public static int resourceId1 = 2131427336;
    public static int resourceId2 = 2131427337;
    public static int resourceId3 = 2131427338;
    public static int resourceId4 = 2131427339;
    public static int resourceId5 = 2131427340;
    public static int resourceId6 = 2131427341;
    public static int resourceId7 = 2131427343;
    public static int resourceId8 = 2131427344;
    public static int resourceId9 = 2131427345;
    public static int itemMenu = R.layout.item_menu;
    public static int resourceId11 = 2131427348;
    public static int itemNote = R.layout.item_note;
    public static int resourceId13 = 2131427351;
    /**
     * preferenceIcon, itemImage and dialogInput are further layouts from R, separate from the
     * adapter rows.
     */
    public static int preferenceIcon = R.layout.preference_icon;
    public static int itemImage = R.layout.item_image;
    public static int dialogInput = R.layout.dialog_input;
    public static int resourceId17 = 2131427355;
    public static int resourceId18 = 2131427363;
    public static int resourceId19 = 2131427364;
    public static int resourceId20 = 2131427365;
    public static int resourceId21 = 2131427366;
    public static int itemResult = R.layout.item_result;
    public static int resourceId23 = 2131427369;
    public static int resourceId24 = 2131427373;
    public static int itemVerse = R.layout.item_verse;
    public static int seekBarPreference = R.layout.seekbar_preference;
    /**
     * notificationLayout and notificationLayoutV24 are two separate notification layouts; choosing
     * between them is left to the caller.
     */
    public static int notificationLayout = R.layout.notification;
    public static int notificationLayoutV24 = R.layout.notification_v24;
}
