/*
 * Application subclass that installs MultiDex before anything else runs, keeps the application
 * context in a static field for global access, and initializes ad loading at startup. It also
 * turns analytics on or off according to an opt-out flag.
 */
package com.aldetro.mohamedramadan;

import android.content.Context;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate runs.
     */
    private static Context appContext;       // app context

    public static Context getAppContext() {

        return appContext;
    }

    /**
     * Call only after onCreate, because enabling analytics passes appContext, which is null before
     * then.
     */
    static void updateAnalyticsConsent(boolean analyticsOptOut) {

                // Disable analytics if requested, otherwise enable it
                if (analyticsOptOut) {
                    AnalyticsHelper.disable();
                } else {
                    AnalyticsHelper.enable(appContext);
                }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        AdLoader.init(this);
    }
}
