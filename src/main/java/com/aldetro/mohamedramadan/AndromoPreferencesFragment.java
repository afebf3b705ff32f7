/*
 * Preference fragment whose onCreatePreferences loads nothing, so it shows an empty preference
 * screen.
 */
package com.aldetro.mohamedramadan;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No preferences are loaded
    }
}
