/*
 * Base activity whose onCreate calls the subclass's setContentView and turns the layout's toolbar
 * into the action bar, with Up shown when isParentReachable says so. It also posts onDelayedAdLoad
 * to run after onCreate. onPostCreate then reads the toolbar theme and passes its colours to
 * onToolbarSwatchReady. Up starts the first class that getParentClassNamesArray names, with
 * CLEAR_TOP, and finishes this screen.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it lays out the screen through setContentView(), makes the
 * layout's toolbar (R.id.toolbar) the action bar with Up to the parent the screen names, and hands
 * the screen the toolbar's colours from the theme's toolbar_theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The screens' check for isParentReachable.
     */
    public static class ActivityHelper {
        /**
         * Up needs the first class the activity's getParentClassNamesArray names to be an activity
         * of the app; in the "material" look it lives in the toolbar, so the theme must be a
         * material one (with colorPrimary).
         */
        public boolean isReachable(Activity activity, String themeName) {
            // In the material look, a theme without colorPrimary fails at once, before the parent
            // is looked up.
            if ("material".equals(themeName)
                    && !activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true)) {
                return false;
            }
            // Only screens of this base class name a parent; for any other activity there is
            // nothing to resolve and the answer is false.
            Intent parent = activity instanceof AndromoActivity ? ((AndromoActivity) activity).getParentIntent() : null;
            // resolveActivity returns null when no activity of the app matches the class name, so
            // a name that is not a declared activity makes Up unreachable.
            return parent != null && activity.getPackageManager().resolveActivity(parent, 0) != null;
        }
    }

    /**
     * Sets the screen's layout, which holds the toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours the window itself instead of leaving it to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the screen shows one entry of a list screen.
     */
    protected abstract boolean isDetailActivity();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False by default, so onCreate hides the Up arrow unless the screen overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names of the screens Up may go to; Up goes to the first.
     */
    public String[] getParentClassNamesArray() {
        // An empty array makes getParentIntent return null, so Up is then left to the superclass.
        return new String[0];
    }

    /**
     * Called once the screen is created, with the toolbar's background and text colours from the
     * theme's toolbar_theme; -1 for each when the theme has none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Posted from onCreate, so a screen loads its ads after it has first been laid out.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is allowed; no action bar is set up from it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posting to the main looper runs onDelayedAdLoad after onCreate and the rest of the
        // current message, not inside it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The swatch comes after the screen's own onCreate, when the views it colours are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is the value the subclass receives for each colour when the theme defines no
        // toolbar_theme.
        int backgroundColor = -1;
        int textColor = -1;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            backgroundColor = ThemeUtils.getThemeColor(this, themeId);
            // The text colour is computed from the background colour alone, not read from the
            // theme.
            textColor = ThemeUtils.getForegroundColor(backgroundColor);
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screen's onCreateOptionsMenu, once it has filled the menu from the inflater; the
     * menu shows unless hideMenu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Both the base result and hideMenu count: a true hideMenu returns false, which keeps the
        // menu from being shown.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = getParentIntent();
        // Home is handled whenever a parent class is named, even if the Up arrow was hidden.
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP goes back to the parent already below instead of stacking another one.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing removes this screen, so Back from the parent does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        return new Intent().setClassName(this, names[0]);
    }
}
