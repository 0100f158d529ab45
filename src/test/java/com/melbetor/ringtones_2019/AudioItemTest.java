/*
 * Checks that an AudioItem survives Bundle parcelling with its fields intact, including a null
 * album, and pins down when areSame and isSameAs count two items as the same track.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesAParcelAndStaysTheSameTrack() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "Ann", null, "2019", "d",
                "Pop", "sc", TrackType.STREAM);
        Bundle out = new Bundle();
        out.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle in = Bundle.CREATOR.createFromParcel(parcel);
        // Without AudioItem's class loader the Bundle cannot find its CREATOR when unparcelling.
        in.setClassLoader(AudioItem.class.getClassLoader());
        AudioItem copy = in.getParcelable("GettingTrackInfo");
        parcel.recycle();

        assertEquals("Ann", copy.artist);
        assertEquals(null, copy.album);
        assertEquals("Pop", copy.genre);
        assertEquals("sc", copy.shoutcast);
        assertTrue(copy.trackType.isLive());
        // The copy is a different object but must still count as the same track.
        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.shouldShareUrl() && copy.isDownloadable() && !copy.isAsset());

        assertFalse(AudioItem.areSame(item, null));
        assertFalse(AudioItem.areSame(null, item));
        // Two empty items do not match each other, so the empty item never equals any track.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        // fromString accepts the lowercase name used in the track_types arrays.
        AudioItem asset = new AudioItem("tone1.wav", "A", "", "", "", "", TrackType.fromString("asset"));
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.shouldShareUrl());
        // The same asset path with a different title is not the same track, so isSameAs compares
        // more than the path.
        assertFalse(asset.isSameAs(new AudioItem("tone1.wav", "B", "", "", "", "", TrackType.ASSET)));
    }
}
