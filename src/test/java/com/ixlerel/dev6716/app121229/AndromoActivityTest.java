/*
 * Builds a minimal AndromoActivity subclass whose content view is only the toolbar, then checks
 * the toolbar setup and Up navigation. Screen answers the base class's questions with fixed values
 * and records the colours passed to onToolbarSwatchReady and the delayed ad load, and the test
 * reads those fields after setup().
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    /**
     * Public and static so that Robolectric can instantiate it as an activity.
     */
    public static class Screen extends AndromoActivity
    {
        int background;
        int text;
        boolean adLoaded;

        /**
         * The toolbar gets the id R.id.toolbar so that the base class can find it in the content.
         */
        @Override protected void setContentView()
        {
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            setContentView(toolbar);
        }
        @Override protected boolean isParentReachable() { return new ActivityHelper().isReachable(this, "material"); }
        /**
         * The parent that Up navigation is expected to start.
         */
        @Override public String[] getParentClassNamesArray() { return new String[] { DashboardActivity.class.getName() }; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Records the swatch; the test expects the primary colour with white text.
         */
        @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor)
        {
            background = backgroundColor;
            text = textColor;
        }
        /**
         * Records that the delayed ad load happened during setup.
         */
        @Override public void onDelayedAdLoad() { adLoaded = true; }
    }

    @Test
    public void setsUpTheToolbarWithItsColoursAndGoesUpToTheNamedParent()
    {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The action bar must show the Up arrow.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(ContextCompat.getColor(screen, R.color.primary), screen.background);
        assertEquals(Color.WHITE, screen.text);
        assertTrue(screen.adLoaded);

        // A home click must start the named parent with CLEAR_TOP and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
