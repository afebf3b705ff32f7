package com.aldetro.mohamedramadan;

import android.content.Context;

/**
 * Stand-in for the analytics service: it records nothing, and only keeps whether it is enabled,
 * off until enable is called.
 */
public final class AnalyticsHelper {

    private static boolean enabled;

    private AnalyticsHelper() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }
}
