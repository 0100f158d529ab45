/*
 * Runs each of the twenty playlist screens through a user's path with the parameterized runner.
 * The launcher opens the screen, which binds a running AudioService, and the test then taps rows,
 * buttons, options items and long-press entries. After each action, runAudioService idles the main
 * looper and hands each started service intent to AudioService's onStartCommand or to a new
 * playlist manager's onHandleIntent, repeating until no more are started. Assertions read the
 * service's state and the screen's views. Rows that give titles as strings rather than a resource
 * id mark the screens whose list comes from an expanded playlist.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melbetor.ringtones_2019.Playlist.RepeatMode;
import com.melbetor.ringtones_2019.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist screens as a user meets them: opened from the launcher, playing through a bound
 * AudioService, with their buttons, options menu and long-press menu. Each screen is one row of
 * data below.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * A screen and the titles its list shows: its titles array, or, for a screen with a playlist
     * entry, the titles its playlist manager expands the entries into.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Two rows, Audio519828 and Audio519837, give their titles as strings; every other row
        // gives a resource id.
        return Arrays.asList(new Object[][] {
            { Audio519827.class, R.array.Audio519827_track_titles },
            { Audio519830.class, R.array.Audio519830_track_titles },
            { Audio519832.class, R.array.Audio519832_track_titles },
            { Audio519836.class, R.array.Audio519836_track_titles },
            { Audio519839.class, R.array.Audio519839_track_titles },
            { Audio519842.class, R.array.Audio519842_track_titles },
            { Audio519828.class, new String[] { "Tone 1", "Tone 2", "Tone 1", "Tone 2" } },
            { Audio519829.class, R.array.Audio519829_track_titles },
            { Audio519833.class, R.array.Audio519833_track_titles },
            { Audio519834.class, R.array.Audio519834_track_titles },
            { Audio519835.class, R.array.Audio519835_track_titles },
            { Audio519837.class, new String[] { "Tone 1", "Tone 2", "Tone 1", "Tone 2" } },
            { Audio519838.class, R.array.Audio519838_track_titles },
            { Audio519843.class, R.array.Audio519843_track_titles },
            { Audio519845.class, R.array.Audio519845_track_titles },
            { Audio519847.class, R.array.Audio519847_track_titles },
            { Audio519848.class, R.array.Audio519848_track_titles },
            { Audio519849.class, R.array.Audio519849_track_titles },
            { Audio519850.class, R.array.Audio519850_track_titles },
            { Audio519851.class, R.array.Audio519851_track_titles },
        });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Either an Integer array id or a String[]; refreshReexpandsOnlyAPlaylistEntry tells the two
     * kinds apart by type.
     */
    private final Object titlesRes;
    private Application app;
    private ServiceController<AudioService> audio;
    /**
     * Incremented for each command handed to the service, so every start gets its own id.
     */
    private int startId;
    private ActivityController<? extends Activity> screenController;
    private Activity screen;
    private String[] titles;

    public ScreenTest(Class<? extends Activity> screenClass, Object titlesRes) {
        this.screenClass = screenClass;
        this.titlesRes = titlesRes;
    }

    /** Opens the screen from the launcher, with a running AudioService for it to bind. */
    @Before
    public void openFromLauncher() {
        app = RuntimeEnvironment.getApplication();
        // Turns titlesRes into the strings the list must show.
        titles = titlesRes instanceof String[] ? (String[]) titlesRes : app.getResources().getStringArray((Integer) titlesRes);
        // Every track lasts five seconds; background tasks run at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        // Binding requests for AudioService receive this service's binder, so the screen binds to
        // the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher's rows show activity labels, so the screen's own label locates its row.
        String title = app.getPackageManager().resolveActivity(new Intent(app, screenClass), 0).loadLabel(app.getPackageManager()).toString();
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());
        // setup takes the screen, with the launcher's intent, through create, start and resume.
        screenController = Robolectric.buildActivity(screenClass, opened).setup();
        screen = screenController.get();
        // Delivers whatever the screen started on opening, so each test begins with its playback,
        // and any expansion, already done.
        runAudioService();
    }

    /** Closes the screen and the service, so their receivers hear no later test. */
    @After
    public void close() {
        screenController.pause().stop().destroy();
        audio.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and hands every intent started for AudioService to the service, and
     * every one started for a playlist manager to a new manager's worker step, onHandleIntent, as
     * an IntentService's worker thread would.
     */
    private void runAudioService() {
        List<Intent> started;
        // Repeats until a pass starts nothing, since handling one intent can start further
        // services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Copied before clearing, so the loop does not iterate the shadow's own list.
            started = new ArrayList<Intent>(shadowOf(app).getAllStartedServices());
            shadowOf(app).clearStartedServices();
            for (Intent intent : started) {
                String service = intent.getComponent().getClassName();
                if (AudioService.class.getName().equals(service))
                    audio.withIntent(intent).startCommand(0, ++startId);
                else if (service.endsWith("_PlaylistManager"))
                    runManager(service, intent);
            }
        } while (!started.isEmpty());
    }

    private void runManager(String service, Intent intent) {
        try {
            // Class.forName maps the component name back to the manager class; each intent gets a
            // new instance, destroyed after its one request, as an IntentService ends once its
            // queue is empty.
            Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens a row's long-press menu and selects its entry of the given action group. */
    private void select(int group, int row) {
        // ContextMenuBuilder collects the entries that the row's long-press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                // Idles so that work the selection posts runs before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no context menu entry of group " + group);
    }

    @Test
    public void listsTracksAndPlaysTheTappedOne() {
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list().getChildAt(i).findViewById(R.id.row_title)));
        // The last row is tapped, so playback must move away from the first track the screen
        // opened with.
        int row = titles.length - 1;
        list().getChildAt(row).performClick();
        // The tap starts AudioService; running it makes the service take the screen's playlist and
        // play.
        runAudioService();
        AudioService service = audio.get();
        assertEquals(titles.length, service.getPlaylist().size());
        assertEquals(titles[row], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(titles[row], text(screen.findViewById(R.id.track_title)));
        // The total-time label shows the service's duration through TimeFormatter.
        assertEquals(TimeFormatter.format(service.getDuration()), text(screen.findViewById(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The notification reopens this screen, also when its playlist was expanded by its manager.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());

        // Opened again from the launcher, the screen leaves that playback running.
        screenController.pause().stop().destroy();
        screenController = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
        screen = screenController.get();
        runAudioService();
        assertEquals(titles[row], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /**
     * The screen opens playing its first track; its controls then drive that playback: the seek
     * bar, pause (the time blinks), play (it resumes where it was), next, previous and stop.
     */
    @Test
    public void seeksPausesResumesSkipsAndStops() {
        AudioService service = audio.get();
        assertEquals(titles[0], service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Reports progress 2000 as a user change (fromUser true), which the screen turns into a
        // seek to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        // 2000 ms formats as "0:02".
        assertEquals("0:02", text(screen.findViewById(R.id.time_current)));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks; once playing again it stays shown.
        assertTrue(timeHiddenWithin(2000));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position, not from 0.
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(timeHiddenWithin(2000));
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(screen.findViewById(R.id.track_title)));
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(screen.findViewById(R.id.track_title)));
        // Stop is reached through its options menu item.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runAudioService();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Whether the current time is hidden at any half second tick within the given time. */
    private boolean timeHiddenWithin(int ms) {
        boolean hidden = false;
        // Samples visibility every 500 ms; for example, 2000 ms gives four samples, at 500, 1000,
        // 1500 and 2000 ms.
        for (int t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** A stopped screen lets go of what it holds: the paused time's blinking, and a binding not yet connected. */
    @Test
    public void aStoppedScreenStopsBlinkingAndUnbinds() {
        click(R.id.pause);
        // Once stopped, the screen must no longer hide the time while paused.
        screenController.pause().stop();
        assertFalse(timeHiddenWithin(2000));
        // restart binds again, and stopping before that binding connects must unbind it, leaving
        // the same connections as this snapshot.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        screenController.restart().stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections());
        // Brought back to resumed, so close can pause, stop and destroy it in order.
        screenController.restart().resume();
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
        runAudioService();
    }

    /**
     * Only a screen with a playlist entry (its titles come from the expanded playlist) offers
     * refresh, which has its playlist manager expand the entry again while a spinner shows.
     */
    @Test
    public void refreshReexpandsOnlyAPlaylistEntry() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // A titles resource id marks a screen without a playlist entry, which has no refresh item.
        if (!(titlesRes instanceof String[])) {
            assertNull(refresh);
            return;
        }
        screen.onOptionsItemSelected(refresh);
        // peek leaves the intent in place for runAudioService to deliver.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(screenClass.getName() + "_PlaylistManager", expand.getComponent().getClassName());
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        // While the expansion is pending, the refresh item shows a ProgressBar as its action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runAudioService();
        // Once the manager's result arrives, the spinner is removed.
        assertNull(refresh.getActionView());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list().getChildAt(i).findViewById(R.id.row_title)));
        assertTrue(audio.get().isPlaying());
        assertEquals(titles.length, audio.get().getPlaylist().size());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        AudioService service = audio.get();
        // Tapping the shuffle indicator switches to SHUFFLE and shows the shuffle-on toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The repeat indicator steps from OFF to ONE_TRACK; the menu sets ALL_TRACKS directly, and
        // the next tap goes from there to OFF.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.OFF, service.getRepeatMode());

        // The saved mode is in force in a new service: at the track's end it plays the track again.
        screen.findViewById(R.id.indicator_repeat).performClick();
        close();
        openFromLauncher();
        assertEquals(RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        // Six seconds passes the five-second track length, so the track ends and, under ONE_TRACK,
        // the first track plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(titles[0], audio.get().getCurrentItem().title);
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void sharesFromOptionsAndContextMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(titles[0]);
        // Group 4 on row 1 shares the second track.
        select(4, 1);
        assertShared(titles[1]);
    }

    private void assertShared(String title) {
        // The share intent is read from the application's started activities.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(title));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughEachPermissionPath() {
        // Reports external storage as mounted for the saving paths below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each pair holds a context-menu group and the RingtoneManager type its entry must
        // request.
        int[][] groupTypes = { { 1, RingtoneManager.TYPE_RINGTONE }, { 2, RingtoneManager.TYPE_NOTIFICATION }, { 3, RingtoneManager.TYPE_ALARM } };
        for (int[] groupType : groupTypes) {
            // Without storage access the screen asks for it, and saves once it is granted.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            select(groupType[0], 1);
            // The grant arrives as the permission request's result, after which the screen starts
            // SetRingtoneService.
            grantRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertRingtoneSet(groupType[1], titles[1]);
            // With the permission already granted, the selection starts the service at once.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            select(groupType[0], 0);
            assertRingtoneSet(groupType[1], titles[0]);
        }
        // Without leave to write settings the user is first sent to the system page for it.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen ask first with a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button sends the user to the write-settings page, started for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from that page with the permission now allowed completes setting the alarm for
        // row 0.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertRingtoneSet(RingtoneManager.TYPE_ALARM, titles[0]);
    }

    /** Answers the screen's last permission request with a grant, the way Android delivers it. */
    private void grantRequestedPermission(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED });
        // The permission result travels as an activity result under the
        // "@android:requestPermissions:" who string, with the names and results as extras, which
        // Activity routes to its permission-result handling.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    private void assertRingtoneSet(int type, String title) {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The ringtone type and the track reach SetRingtoneService as extras; a missing type reads
        // as 0.
        assertEquals(type, set.getIntExtra("com.melbetor.ringtones_2019.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.melbetor.ringtones_2019.SetRingtoneService.AUDIO_ITEM");
        assertEquals(title, item.title);
    }

    @Test
    public void trackInfoShowsItsDialog() {
        // Every asset reads as tagged with this artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Group 6 on row 1 opens the info dialog for the second track.
        select(6, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info.findViewById(R.id.title_text)));
        assertEquals("Artist", text(info.findViewById(R.id.artist_text)));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home item acts as up navigation and must start the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
    }
}
