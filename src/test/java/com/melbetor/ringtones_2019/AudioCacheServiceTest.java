/*
 * Exercises AudioCacheService end to end: each test sends it action intents through a created
 * ServiceController, takes the services it starts from Robolectric's started-service queue and
 * runs them as separate instances, then polls the main looper until the expected local broadcasts
 * or item states appear. A local HttpServer serves a byte pattern, an HTML page and a slow body,
 * and any path without a context answers 404. The received list, the startId counter and the
 * shared service instance carry state from one step of a test to the next.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives AudioCacheService through its intents and binder against an HTTP server on 127.0.0.1.
 * The services it starts are taken from the started-service list and run by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name used here; E adds "extra." for the extras.
     */
    private static final String P = "com.melbetor.ringtones_2019.";
    private static final String E = P + "extra.";
    /**
     * Filled in setUp with the byte pattern 0, 1, ..., 255, 0, 1, ..., so a truncated, shifted or
     * zero-filled copy fails the array comparison.
     */
    private static final byte[] TONE = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast the receiver has seen, in arrival order; the tests index into it, so
     * the order DOWNLOADING, DOWNLOADED, DELETED matters.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Grows with each command sent to the service, as the platform would number successive starts.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) i;
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Port 0 makes the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> reply(ex, "audio/mpeg", TONE));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html></html>".getBytes()));
        // With 1 KB every 20 ms the full 1024 KB would take about 20 seconds, so a cancel always
        // lands mid-transfer.
        server.createContext("/slow.mp3", ex -> {
            // 1 MB announced, sent 1 KB every 20 ms until the client goes away.
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // Writing fails once the client disconnects; closing the exchange ends the handler
                // instead of sleeping through the remaining chunks.
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // A filter matches an intent only if it holds all of the intent's categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The service is created but not started; commands reach it later through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The activities take the service from the binder.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        controller.destroy();
        // Unregistering here keeps this test's receiver from collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * The Content-Length is the body's exact size, so the client can tell a complete file.
     */
    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void start(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(E + "FROM_URI", url);
        // Flags are 0 and each call uses the next startId.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The next service the program started, which must be of the given class. */
    private Intent nextStarted(Class<? extends Service> cls) {
        // Robolectric only records started services without running them; this pops the oldest
        // recorded intent, or fails when the class differs.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <S extends Service> ServiceController<S> run(Class<S> cls) {
        // Runs the popped intent in a new instance of the class as its first start.
        return Robolectric.buildService(cls, nextStarted(cls)).create().startCommand(0, 1);
    }

    /** Runs the main looper until the worker threads' results have arrived. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper each
        // time so results and local broadcasts posted there are delivered; the final assert fails
        // the test on timeout.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        return actions;
    }

    @Test
    public void downloadStoresTheFileAndPlaysItThenDeleteRemovesIt() throws Exception {
        String url = base + "/tone.mp3";
        // The service is expected to send this PendingIntent once the file is stored; its
        // broadcast is checked below.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(E + "FROM_URI", url)
                .putExtra(E + "AUTOPLAY", true)
                .putExtra(E + "AUTOPLAY_INTENT", play)).startCommand(0, ++startId);
        // Right after the command the item is only QUEUED and the service is in the foreground;
        // nothing downloads until the FileDownloader intent is run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        run(FileDownloader.class);
        waitFor(() -> actions().contains("DOWNLOADED"));
        assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
        String path = service.getFilePath(url);
        // Index 1 is the DOWNLOADED broadcast, whose TO_PATH must be the path the service reports
        // for this URL.
        assertEquals(path, received.get(1).getStringExtra(E + "TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // getBroadcastIntents records context broadcasts, not local ones, so the first entry is
        // the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        start("DELETE", url);
        waitFor(() -> actions().contains("DELETED"));
        // Index 2 is the DELETED broadcast, which names the removed file.
        assertEquals(path, received.get(2).getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // After a delete the item returns to READY rather than leaving the cache map.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void refusedAndHtmlDownloadsEndInErrorAndLeaveTheForeground() throws Exception {
        // A request without a URL starts nothing and keeps the service out of the foreground.
        start("DOWNLOAD", null);
        // No FileDownloader was started and no foreground notification was posted.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // /missing.mp3 has no context, so the server answers 404; /page.mp3 answers 200 but with
        // text/html.
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = base + name;
            start("DOWNLOAD", url);
            run(FileDownloader.class);
            waitFor(() -> actions().contains("ERROR"));

            Intent error = received.get(received.size() - 1);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(url, error.getStringExtra(E + "FILE"));
            assertNotNull(error.getStringExtra(E + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // No partial or HTML file may be left at the item's path.
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Clearing the list stops the next iteration's waitFor from matching this iteration's
            // ERROR.
            received.clear();
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", url);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waits until the transfer has begun, so the cancel hits a running download.
        waitFor(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // The cancel reaches the running downloader as a second start of the same instance,
        // startId 2, instead of a new one.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        waitFor(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        // Only DOWNLOADING was broadcast: a cancelled download sends neither DOWNLOADED nor ERROR.
        assertEquals("[DOWNLOADING]", actions().toString());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        String url = base + "/tone.mp3";
        start("DOWNLOAD", url);
        // Pops the downloader intent without running it, so the item stays QUEUED through the save
        // and reload.
        nextStarted(FileDownloader.class);
        // After the reload isDownloaded reports true for this URL, so what is set here must
        // survive the save.
        service.setItemFlag(url, true);

        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(E + "FILENAME", "test_cache.dat")).startCommand(0, ++startId);
        // Taken before the save so the load can be recognised by getCache returning a different
        // object.
        AudioCacheMap saved = AudioCacheService.getCache("test_cache.dat");
        run(AudioCacheSaver.class);
        waitFor(() -> actions().contains("SAVED"));

        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(E + "FILENAME", "test_cache.dat")).startCommand(0, ++startId);
        run(AudioCacheLoader.class);
        // Loading replaces the map held under this file name, so waiting for a new instance waits
        // for the loader.
        waitFor(() -> AudioCacheService.getCache("test_cache.dat") != saved);
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        assertNotSame(saved, loaded);
        // The state, the downloaded flag and the file path must all come back as they were saved.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState(url));
        assertTrue(loaded.isDownloaded(url));
        assertEquals(service.getFilePath(url), loaded.getPath(url));
    }
}
