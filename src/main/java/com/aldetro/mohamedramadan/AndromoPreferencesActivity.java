package com.aldetro.mohamedramadan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts AndromoPreferencesFragment.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
