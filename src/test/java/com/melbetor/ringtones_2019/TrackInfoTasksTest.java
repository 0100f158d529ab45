/*
 * Tests the track-info AsyncTasks against a local HTTP server bound to a free loopback port. The
 * server's /7.html answers with whatever status code and body the test last set. run executes a
 * task on the thread pool and idles the main looper until the task finishes, so callbacks are
 * written to events and result on the test thread. The stream tests check how the comma-separated
 * status line is parsed, that each error kind is reported with its code and followed by the empty
 * result, and that a cancelled task reports nothing. The last test feeds shadowed metadata to the
 * asset tag task and the URL tag task.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Points at /stream, while the server only serves /7.html. A parsed result therefore shows
     * that the task asked for /7.html on the same host.
     */
    private String streamUrl;
    /** Status code and body the server answers /7.html with; a null body makes it cancel the task. */
    private volatile int code;
    private volatile String body;
    /**
     * Volatile because the server's handler thread reads it in order to cancel the task.
     */
    private volatile AsyncTask<?, ?, ?> running;
    /**
     * Written only by the callback on the main looper, in delivery order.
     */
    private final List<String> events = new ArrayList<>();
    private TrackMetadata result;

    private final StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
        @Override
        public void onResult(TrackMetadata md) {
            result = md;
            events.add("result");
        }

        @Override
        public void onError(String url, int code) {
            events.add("error " + url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when streamUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A null body cancels the task while its request is still open. The body is then
            // replaced, so that the response can still be written and the test can see that the
            // request arrived.
            if (body == null) {
                running.cancel(true);
                body = "1,1,1,1,1,1,x";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task on a background thread and delivers its result on the main looper. */
    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws InterruptedException {
        running = task;
        // Uses the thread pool so that the background work runs on a real thread while this thread
        // pumps the main looper.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        // Ten-second limit. If the task is still not finished after that, the assertSame below
        // fails instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // The task only reaches FINISHED once its completion message runs on the main looper,
            // so the loop must idle the looper, not just sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamStatusIsReadFromSevenHtmlOfTheStreamHost() throws Exception {
        code = 200;
        // The six numbers map in order to current, status, peak, max, unique and bitrate.
        // Everything after the sixth comma becomes the title, commas included, with the
        // surrounding HTML removed.
        body = "<html><body>12,1,30,100,9,128,Artist - Song, With Comma</body></html>";
        run(new StreamMetadataTask(callback), streamUrl);

        assertEquals(Arrays.asList("result"), events);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, With Comma", result.getStreamTitle());
    }

    @Test
    public void errorsAreReportedWithTheUrlAndFollowedByTheEmptyResult() throws Exception {
        // Three failures in a row: HTTP 404 gives -1, a page without a status line gives -3, and a
        // refused connection gives -2. Each error is followed by a result.
        code = 404;
        body = "not here";
        run(new StreamMetadataTask(callback), streamUrl);
        code = 200;
        body = "<html><body>no status here</body></html>";
        run(new StreamMetadataTask(callback), streamUrl);
        int closedPort;
        // A socket is opened and closed only to get a port number with no listener on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String deadUrl = "http://127.0.0.1:" + closedPort + "/";
        run(new StreamMetadataTask(callback), deadUrl);

        assertEquals(Arrays.asList("error " + streamUrl + " -1", "result",
                "error " + streamUrl + " -3", "result",
                "error " + deadUrl + " -2", "result"), events);
        // assertSame checks that the empty result is one shared instance, not an equal copy.
        assertSame(TrackMetadata.empty(), result);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        code = 200;
        body = null;
        run(new StreamMetadataTask(callback), streamUrl);

        // The handler replaces the null body, so this string shows that the request reached the
        // server before cancelling.
        assertEquals("the request reached the server", "1,1,1,1,1,1,x", body);
        assertTrue(events.isEmpty());
    }

    @Test
    public void tagsOfAnAssetAndNoneForAnUnreadableUrl() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Describes bytes 16 to 47 of a 64-byte file of zeros.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow finds metadata by data source, so this key must match the descriptor, offset
        // and length that the task sets on the retriever.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Setting the stream URL as a data source throws, so MetadataTask is expected to deliver
        // null instead of tags.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(streamUrl, new HashMap<String, String>()), new IllegalArgumentException());
        final List<TrackInfo> infos = new ArrayList<>();
        // The method reference collects every delivered TrackInfo, including a null one.
        TrackInfoCallback tags = infos::add;

        run(new AssetInfoTask(tags), afd);
        run(new MetadataTask(tags), streamUrl);

        // Two entries means each task called back exactly once: the asset task first, then the URL
        // task.
        assertEquals(2, infos.size());
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("Album", infos.get(0).album);
        assertEquals("2019", infos.get(0).year);
        assertNull(infos.get(1));
        // Reached only when every assertion passes. A failure leaves the temporary file in place.
        file.delete();
    }
}
