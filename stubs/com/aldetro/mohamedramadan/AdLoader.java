package com.aldetro.mohamedramadan;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ads and leaves the ad layout empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void init(Context context) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
