package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Audio519847 had its blink start and stop the wrong way round: the current time must blink while
 * paused and stay shown while playing, as on the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio519847Test {

    @Test
    public void currentTimeBlinksOnlyWhilePaused() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Activity screen = Robolectric.buildActivity(Audio519847.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View time = screen.findViewById(R.id.time_current);

        broadcastState(app, "Paused");
        boolean hidden = false;
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);

        broadcastState(app, "Playing");
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /** What AudioService sends when its state changes. */
    private void broadcastState(Application app, String state) {
        Intent intent = new Intent("com.melbetor.ringtones_2019.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melbetor.ringtones_2019.extra.STATE", state);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
