/*
 * Drives the program end to end under Robolectric. It opens the launcher, finds the wanted screen
 * in the launcher's list, opens that screen and prints its track rows, the now-playing title and
 * its times. The screen property is first tried as an activity class in the app's package, and
 * that activity's label becomes the title to match; if the lookup throws, the value itself is
 * matched as a title. AudioService is created by hand and registered for binding before the click.
 * Afterwards, runStartedServices replays every service start, so the instance kept in the audio
 * field is both the bound one and the started one.
 */
package com.melbetor.ringtones_2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program in Robolectric: the launcher prints its list of screens, then the screen
 * named by -Dscreen (a class name such as Audio519827, or a title) is opened and what it shows is
 * printed. Run it with: mvn -B test -Dtest=StartExample -Dscreen=Audio519827
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The launcher's list is taken to be the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String wanted = System.getProperty("screen", "Audio519827");
        String wantedTitle = wanted;
        try {
            ComponentName component = new ComponentName(launcher, launcher.getPackageName() + "." + wanted);
            // Any failure here, such as no activity of that name, leaves wantedTitle equal to the
            // raw property.
            wantedTitle = launcher.getPackageManager().getActivityInfo(component, 0).loadLabel(launcher.getPackageManager()).toString();
        } catch (Exception notAClassName) {
            // a title was given
        }
        System.out.println("Screens:");
        // Stays -1 when no title matches. If several titles match, the last one wins, because the
        // loop keeps overwriting position.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String title = list.getItemAtPosition(i).toString();
            System.out.println("  " + (i + 1) + ". " + title);
            if (title.equals(wantedTitle))
                position = i;
        }
        if (position < 0) {
            System.out.println("No screen named " + wanted);
            return;
        }

        // Robolectric starts no services by itself: AudioService is created for the screen to bind,
        // and each service the screen starts is run here, as Android would run it.
        Application app = RuntimeEnvironment.getApplication();
        // Gives every media source a 500 ms duration and no preparation delay, so players prepare
        // and show a known total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Binding to AudioService returns this instance's own binder, so the screen talks to the
        // same service that runStartedServices later starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));

        // The click starts no activity by itself. The launcher's intent is captured and read back
        // on the next line.
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start and resume with the captured intent, so its
        // extras reach the screen.
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Runs only after setup, because the screen starts its services while it is being created
        // and resumed.
        runStartedServices(app);

        System.out.println();
        System.out.println("Opened " + screenClass.getSimpleName() + ": " + screen.getTitle());
        // getChildCount counts only the rows laid out as views, not every item in the adapter.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++)
            System.out.println("  track: " + text(recycler.getChildAt(i).findViewById(R.id.row_title)));
        System.out.println("  now playing: " + text(screen.findViewById(R.id.track_title)));
        System.out.println("  time: " + text(screen.findViewById(R.id.time_current))
                + " / " + text(screen.findViewById(R.id.time_total)));
    }

    private ServiceController<AudioService> audio;

    private void runStartedServices(Application app) throws Exception {
        List<Intent> started;
        do {
            // Idling first runs pending main-thread work, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            started = new ArrayList<Intent>(shadowOf(app).getAllStartedServices());
            // Clearing makes the next pass see only new starts. The loop ends after a pass in
            // which nothing was started.
            shadowOf(app).clearStartedServices();
            for (Intent service : started) {
                Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
                // AudioService goes to the controller that already exists rather than a new one,
                // with flags 0 and start id 1. Classes that are neither AudioService nor an
                // IntentService are skipped.
                if (serviceClass == AudioService.class)
                    audio.withIntent(service).startCommand(0, 1);
                else if (IntentService.class.isAssignableFrom(serviceClass))
                    Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service).create().handleIntent();
            }
        } while (!started.isEmpty());
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
