/*
 * Static fields holding string resource ids. Most are fixed numbers; four are read from R: the
 * notification title and text, and the language and country codes.
 */
package app.resources;

import com.nortetra.dhammapada.R;

public abstract class StringIds {
    public static int resourceId1 = 2131624026;
    public static int resourceId2 = 2131624029;
    public static int resourceId3 = 2131624033;
    public static int resourceId4 = 2131624035;
    public static int resourceId5 = 2131624037;
    public static int resourceId6 = 2131624038;
    public static int resourceId7 = 2131624039;
    public static int resourceId8 = 2131624040;
    public static int resourceId9 = 2131624041;
    public static int resourceId10 = 2131624042;
    public static int resourceId11 = 2131624043;
    public static int resourceId12 = 2131624044;
    public static int resourceId13 = 2131624045;
    public static int resourceId14 = 2131624046;
    public static int resourceId15 = 2131624047;
    public static int resourceId16 = 2131624048;
    public static int resourceId17 = 2131624050;
    public static int resourceId18 = 2131624051;
    public static int resourceId19 = 2131624053;
    public static int resourceId20 = 2131624057;
    public static int resourceId21 = 2131624058;

    /**
     * A second run of fixed ids starts here. Their values are lower than those of resourceId1 to
     * resourceId21, so the field numbering does not follow the order of the values.
     */
    public static int resourceId22 = 2131623966;
    public static int resourceId23 = 2131623967;
    public static int resourceId24 = 2131623968;
    public static int resourceId25 = 2131623979;
    public static int resourceId26 = 2131623980;
    public static int resourceId27 = 2131623981;
    public static int resourceId28 = 2131623982;
    public static int resourceId29 = 2131623983;
    public static int resourceId30 = 2131623989;
    public static int resourceId31 = 2131623990;
    public static int resourceId32 = 2131623991;
    public static int resourceId33 = 2131623992;
    public static int resourceId34 = 2131623993;
    public static int resourceId35 = 2131623995;
    public static int resourceId36 = 2131623996;
    public static int resourceId37 = 2131623997;
    public static int resourceId38 = 2131624000;
    public static int resourceId39 = 2131624002;
    public static int resourceId40 = 2131624003;
    public static int resourceId41 = 2131624005;
    public static int resourceId42 = 2131624006;
    public static int resourceId43 = 2131624020;
    public static int resourceId44 = 2131624021;
    public static int resourceId45 = 2131624022;
    public static int resourceId46 = 2131624023;
    public static int resourceId47 = 2131624025;
    /**
     * notificationTitle and notificationText are read from R. If those strings are renamed in the
     * resources, these lines must change too or the build fails.
     */
    public static int notificationTitle = R.string.notification_title;
    public static int notificationText = R.string.notification_text;
    /**
     * ttsLanguage and ttsCountry point at the language_code and country_code strings. Read at
     * runtime, they give two separate values, not one combined locale tag.
     */
    public static int ttsLanguage = R.string.language_code;
    public static int ttsCountry = R.string.country_code;
}
