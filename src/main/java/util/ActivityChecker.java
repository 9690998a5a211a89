package util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.compat.PackageCompat;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ActivityChecker {

    /**
     * Checks if the component activity package exists and has the activity requested
     * @param context the context used to reach the package manager
     * @param checkPackage The package name
     * @param checkActivity the class name of the activity
     * @return 1 if both exists, 0 if package exists but not the activity, -1 if package doesn't exist
     */
    public static int checkActivity(Context context, String checkPackage, String checkActivity){
        final PackageManager pm = context.getPackageManager();

        int result = -1;
        PackageInfo aPackage = null;
        try {
            // On API 33 and later the flags-object form of getPackageInfo is used through the
            // compat helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                aPackage = PackageCompat.getPackageInfo(pm, checkPackage, PackageManager.GET_ACTIVITIES);
            } else {
                aPackage = pm.getPackageInfo(checkPackage, PackageManager.GET_ACTIVITIES);
            }
            // Reaching here means the package exists; it stays 0 unless an activity with the exact
            // fully qualified class name is listed.
            result = 0;
            // activities is null when the package declares no activities.
            if (aPackage.activities != null){
                ArrayList<ActivityInfo> temp = new ArrayList(Arrays.asList(aPackage.activities));
                for (int i = 0; i < temp.size(); i++){
                    ActivityInfo activityInfo = temp.get(i);
                    if (activityInfo.name.equals(checkActivity)){
                        result = 1;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            result = -1;
        }
        return result;
    }
}
