package com.melbetor.ringtones_2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the content through the setContentView() hook, makes the
 * Toolbar R.id.toolbar the support action bar, and shows Up when a parent screen is reachable.
 * Up goes back to that parent, the first class named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity names a parent class. The flavour is not used.
         */
        public boolean isReachable(AndromoActivity activity, String flavour) {
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names of the screens this one may go Up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout. Called from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's swatch colours (-1 = none). No swatch source exists in this app, so
     * the base never calls it.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    /**
     * Hook for loading ads after the screen is up. The base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * The end of every screen's onCreateOptionsMenu(Menu). The menu is already inflated; the
     * inflater and the flag are not needed here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addToMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the parent screen, or brings its running instance back to the top, and closes
     * this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
