package com.aldetro.mohamedramadan;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppVersionInfo {

    /**
     * The installed package's version name, or "" when it cannot be read.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
