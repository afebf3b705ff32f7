package com.aldetro.mohamedramadan;

import android.content.Context;
import android.content.res.Resources;

/**
 * The label a screen falls back on when there is nothing to share: the app's name.
 */
final class AccentColors {

    /**
     * The key of the screen's label: the app name's string resource.
     */
    static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /**
     * The label of a key from getAppNameResId, or the app's name for any other key.
     */
    static String getAppName(Context context, int key) {
        try {
            return context.getString(key);
        } catch (Resources.NotFoundException e) {
            return context.getString(R.string.app_name);
        }
    }
}
