package com.aldetro.mohamedramadan;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Left empty, so the fragment shows no preferences.
     */
    @Override
    public final void a() {
        // No preferences are loaded
    }
}
