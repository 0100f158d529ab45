/*
 * Opens LauncherActivity and checks its list: twenty entries, the first titled with the
 * Audio519827 screen's activity title, and a tap on the last entry starting the Audio519851
 * screen.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEveryScreenByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(20, list.getCount());
        assertEquals(launcher.getString(R.string.Audio519827_activity_title), list.getItemAtPosition(0).toString());

        // Position 19 is the last of the twenty rows.
        shadowOf(list).performItemClick(19);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.melbetor.ringtones_2019.Audio519851", started.getComponent().getClassName());
    }
}
