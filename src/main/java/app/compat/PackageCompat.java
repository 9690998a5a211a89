package app.compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package lookup through the flags object that TIRAMISU added.
 */
public abstract class PackageCompat {

    /**
     * PackageInfoFlags exists only from TIRAMISU, so callers must check the version first; a
     * missing package throws NameNotFoundException.
     */
    public static PackageInfo getPackageInfo(final PackageManager pm, final String packageName, final int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
    }
}
