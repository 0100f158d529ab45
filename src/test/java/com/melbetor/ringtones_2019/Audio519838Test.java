/*
 * Checks Audio519838 when dialog 3 is requested with no track pending: the test expects no dialog
 * to remain under that id and the unable_to_get_track_info toast to appear.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 38's track-info progress dialog used to stay open when there was nothing to look up; it now
 * closes and says so, as on the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio519838Test {

    @Test
    public void progressDialogClosesWhenNoTrackIsPending() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen binds to AudioService, so a real service's binder is registered for that
        // component and bindService connects the screen to this instance.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Audio519838 screen = Robolectric.buildActivity(Audio519838.class).setup().get();
        // Idling the main looper delivers the service connection and any work the screen posted
        // during setup.
        shadowOf(Looper.getMainLooper()).idle();

        screen.showDialog(3);
        // Runs what showDialog queued before checking that the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
