/*
 * Starts the app from its launcher intent under Robolectric and checks the first screen and what
 * its menu opens. The menu tests click an item, take the intent that Robolectric recorded instead
 * of starting, and build the target activity from it by hand.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a launcher does and prints what its first screen shows. The README's start
 * command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Following the package's launch intent keeps the test on whatever activity is configured
        // as the launcher, rather than on a named class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the action bar and grid
        // exist when the caller reads them.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** What the tile shows, whether or not it is scrolled into view. */
    static String tileTitle(RecyclerView grid, int position) {
        // Creating and binding a holder of view type 0 by hand reads any position, including tiles
        // the grid never laid out as children.
        RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(tile, position);
        return ((TextView) tile.itemView.findViewById(R.id.tile_title)).getText().toString();
    }

    @Test
    public void launcherShowsTheDashboard() throws Exception {
        Activity activity = launch();
        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Printing comes before the assertions, so a run of this class alone shows the screen and
        // every tile title even when a check fails.
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + title + "\"");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            System.out.println("  tile " + (i + 1) + ": " + tileTitle(grid, i));
        }
        assertEquals(AndromoDashboardActivity.class, activity.getClass());
        assertEquals(activity.getString(R.string.app_name), title.toString());
        // One tile per entry of the dashboard_classes array.
        assertEquals(activity.getResources().getStringArray(R.array.dashboard_classes).length,
                grid.getAdapter().getItemCount());
    }

    @Test
    public void aboutOpensFromTheMenuWithTheAppsDetails() throws Exception {
        Activity dashboard = launch();
        // clickMenuItem only records the started intent; the about screen is built from it below.
        shadowOf(dashboard).clickMenuItem(R.id.about);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        AppCompatActivity about = (AppCompatActivity) Robolectric
                .buildActivity(AndromoAboutActivity.class, started).setup().get();

        assertEquals("About Mohamed Ramadan", about.getSupportActionBar().getTitle().toString());
        // Exact strings pin the text that the about screen builds around each detail, prefix
        // included.
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/2.0", text(about, R.id.build_version));
        assertEquals("Copyright 2019", text(about, R.id.copyright));
        assertEquals(android.view.View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void settingsOpenTheHostedPreferences() throws Exception {
        Activity dashboard = launch();
        shadowOf(dashboard).clickMenuItem(R.id.settings);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        AppCompatActivity settings = (AppCompatActivity) Robolectric
                .buildActivity(AndromoPreferencesActivity.class, started).setup().get();
        // The preferences screen must place AndromoPreferencesFragment in the android.R.id.content
        // container.
        assertEquals(AndromoPreferencesFragment.class, settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getClass());
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-mdpi")
    public void wideGridGetsColumnsNearTheBaseWidth() throws Exception {
        // At mdpi one dp is one pixel, so the 1000dp-wide qualifier gives the 1000 px used in the
        // note below.
        RecyclerView grid = launch().findViewById(R.id.grid);
        // Drains the main looper so tasks posted during launch have run before the span count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 1000 px over a base of 600 px in 2 columns: 3 columns of 333 px come closest to 300.
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
