package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen on the base, with the parents the screens name, or none that loads. */
    public static class Screen extends AndromoActivity {
        static boolean noParent;
        protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        protected boolean isDetailActivity() { return false; }
        protected boolean isToolbarEnabled() { return true; }
        protected boolean getHandleCustomWindowColor() { return false; }
        public String[] getParentClassNamesArray() {
            return noParent ? new String[] { "com.melbetor.ringtones_2019.NoSuchScreen" }
                    : getResources().getStringArray(R.array.activity_000_classes);
        }
        protected String getActivityTitleForAnalytics() { return ""; }
        protected String getActivityTypeForAnalytics() { return "Audio"; }
        protected void setContentView() { setContentView(R.layout.audio_main); }
    }

    @Test
    public void upGoesBackToTheLauncherOnlyWhenItIsReachable() {
        Screen.noParent = false;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        Screen.noParent = true;
        Screen orphan = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse((orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(orphan.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(orphan.isFinishing());
    }
}
