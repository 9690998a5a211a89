/*
 * Opens the store page for packageName. If checkActivity finds no store package, it uses the web
 * URL; otherwise it uses the market scheme and pins the intent to the handler activity when that
 * activity exists. It always returns 0.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class PlayStoreOpener {
    public static int openPlayStore(Context context, String packageName){
        String link;
        int storeState = ActivityChecker.checkActivity(context,"com.android.vending","com.google.android.finsky.activities.LaunchUrlHandlerActivity");

        if (storeState >=0) {
            link = "market://details?id=";
        } else {
            link = "https://play.google.com/store/apps/details?id=";
        }

        link += packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(link));

        if (storeState >= 1) {
            intent.setClassName("com.android.vending","com.google.android.finsky.activities.LaunchUrlHandlerActivity");
        }

        // Needed because the given context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        }
        catch ( ActivityNotFoundException ignored ) {

        }
        return 0;
    }
}
