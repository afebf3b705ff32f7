/*
 * Checks the up action of AndromoActivity through Screen, a minimal subclass whose parent class
 * names each test sets before building it. Up should start the first listed parent whose class
 * exists and finish the screen; when the only parent is the screen itself, the screen finishes and
 * nothing is started.
 */
package com.aldetro.mohamedramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric creates the activity itself; each test assigns it before
         * buildActivity, and the value stays set for later tests.
         */
        static String[] parents;

        @Override protected void setContentView() { setContentView(new FrameLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        /**
         * Goes through ParentReachability, so the result depends on the parents each test sets
         * rather than on a fixed answer.
         */
        @Override protected boolean isParentReachable() { return new ParentReachability().isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
        @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) { }
    }

    @Test
    public void upGoesToTheFirstParentThatExists() {
        // No class has the first name, so up must skip it and start the dashboard, as the
        // assertions below require.
        Screen.parents = new String[] {"com.aldetro.mohamedramadan.Missing",
                AndromoDashboardActivity.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.isParentReachable());

        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(up));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoDashboardActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noParentButItselfOnlyFinishes() {
        // A list naming only the screen itself makes the parent unreachable.
        Screen.parents = new String[] {Screen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(screen.isParentReachable());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
