/*
 * Checks that a stream-status result on Audio519850 opens the track-info dialog for the track it
 * was asked about, using the first playlist entry of a screen bound to a real AudioService.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio519850's stream-status helper called showTrackInfo, which in this screen only fills the
 * fields: the info dialog never opened. It now calls the screen's show method, onTrackInfoLoaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio519850Test {

    @Test
    public void streamStatusOpensTheInfoDialog() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binds the screen to this service instance; the idle below delivers the connection before
        // the list is read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Audio519850 screen = Robolectric.buildActivity(Audio519850.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The first adapter entry stands in for the track whose stream status was requested.
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);

        // TrackMetadata.empty() is also what StreamMetadataTask hands onResult after onError, so
        // this covers a failed lookup as well as an empty one.
        new Audio519850$16(screen, item).onResult(TrackMetadata.empty());
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog's title_text must show the item's title, proving the dialog was filled for
        // this item and not only shown.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
