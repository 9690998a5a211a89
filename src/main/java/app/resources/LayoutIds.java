package app.resources;

import com.nortetra.dhammapada.R;

/**
 * Layout resource ids. resourceId10, resourceId12 and resourceId22 are the rows for
 * FilterEntryAdapter, JustifiedEntryAdapter and SearchResultAdapter. Each must contain every view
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
    public static int resourceId10 = 2131427347;
    public static int resourceId11 = 2131427348;
    public static int resourceId12 = 2131427349;
    public static int resourceId13 = 2131427351;
    public static int resourceId14 = 2131427352;
    public static int resourceId15 = 2131427353;
    public static int resourceId16 = 2131427354;
    public static int resourceId17 = 2131427355;
    public static int resourceId18 = 2131427363;
    public static int resourceId19 = 2131427364;
    public static int resourceId20 = 2131427365;
    public static int resourceId21 = 2131427366;
    public static int resourceId22 = 2131427367;
    public static int resourceId23 = 2131427369;
    public static int resourceId24 = 2131427373;
    public static int listItem = R.layout.item_verse;
    public static int seekBarPreference = R.layout.seekbar_preference;
    public static int notificationLayout = R.layout.notification;
    public static int notificationLayoutV24 = R.layout.notification_v24;
}
