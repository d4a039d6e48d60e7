/*
 * Reports whether a package is installed by asking PackageManager for its info, treating
 * NameNotFoundException as absent and printing its stack trace.
 */
package com.lanlera.moreapps;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static boolean isInstalled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
