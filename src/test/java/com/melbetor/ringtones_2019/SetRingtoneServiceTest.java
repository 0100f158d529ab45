/*
 * Tests the ringtone-setting service under Robolectric. Each test starts the service with an
 * intent that carries an audio item, a folder and a ringtone type. It then reads the outcome from
 * local broadcasts, which a receiver registered before each test records as short action names in
 * arrival order. The success test checks the stored default for each of the three types against
 * MediaStore. The failure test expects a single ERROR broadcast.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the service's action and extra names. The receiver cuts it off by its
     * length, so that only the short name is kept.
     */
    private static final String R_ = "com.melbetor.ringtones_2019.SetRingtoneService.";

    /**
     * Gets one entry per broadcast, in the order the broadcasts arrive. The loop test reads index
     * t, which relies on each setSound call adding exactly one entry.
     */
    private final List<String> results = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered as the screens do.
        IntentFilter filter = new IntentFilter(R_ + "RINGTONE_SET");
        filter.addAction(R_ + "ERROR");
        // An intent that carries the default category still matches, because each category of an
        // intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, the action with the prefix followed by ERROR is stored as just
                // "ERROR".
                results.add(intent.getAction().substring(R_.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens' context menu does and runs it. */
    private void setSound(String asset, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(R_ + "AUDIO_ITEM", new AudioItem(asset, "Tone 1", "", "", "", "", TrackType.ASSET));
        intent.putExtra(R_ + "AUDIO_FOLDER", "");
        intent.putExtra(R_ + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the copy and the MediaStore
        // updates are done by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        // The local broadcast is delivered on the main looper, so idling it fills results before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeIsCopiedEnteredAndSetAsDefault() {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Index-aligned with types: the folder at index t must hold the copy for the type at index
        // t.
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        // Column 0 is the file path. Columns 1 to 3 are the flags, in the same order as types, so
        // flag f belongs to type f - 1.
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int t = 0; t < types.length; t++) {
            setSound("tone1.wav", types[t]);
            assertEquals("RINGTONE_SET", results.get(t));

            // The default for the type is a MediaStore row flagged for that type only, whose file
            // is a copy of the asset in the type's folder.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[t]);
            Cursor row = context.getContentResolver().query(uri, columns, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(folders[t], file.getParentFile().getName());
            assertEquals(8044, file.length());
            for (int f = 1; f < columns.length; f++) {
                // For alarms (t = 2), only f = 3 (IS_ALARM) must be 1, while IS_RINGTONE and
                // IS_NOTIFICATION must be 0. The column name serves as the failure message.
                assertEquals(columns[f], f == t + 1 ? 1 : 0, row.getInt(f));
            }
            row.close();
        }
    }

    @Test
    public void aMissingAssetEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        // Comparing the whole list shows that exactly one broadcast came, and that it was not
        // RINGTONE_SET.
        assertEquals("[ERROR]", results.toString());
    }
}
