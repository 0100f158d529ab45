package com.melbetor.ringtones_2019;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP one after another on its own worker thread and reports each one with
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. CANCEL is taken
 * in onStartCommand as soon as it arrives, so it also stops the download that is running.
 */
public class FileDownloader extends Service {

    private static final String E = "com.melbetor.ringtones_2019.extra.";
    private static final String BROADCAST = "com.melbetor.ringtones_2019.FileDownloader.broadcast.";

    private HandlerThread thread;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * URL to the TIMESTAMP of its latest CANCEL. A download requested at or before that time is
     * cancelled; a later request of the same URL is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Each start, CANCEL included, ends with stopSelf(startId) on the worker thread, so the
     * service stops once the last queued download is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Intent request;
        if ("com.melbetor.ringtones_2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(E + "FROM_URI"), intent.getLongExtra(E + "TIMESTAMP", 0));
            request = null;
        } else {
            request = intent;
        }
        handler.post(new Runnable() {
            public void run() {
                if (request != null)
                    download(request);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String fromUrl, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUrl);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(E + "FROM_URI", request.getStringExtra(E + "FROM_URI"));
        intent.putExtra(E + "AUDIO_CACHE_FILENAME", request.getStringExtra(E + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * Without OVERWRITE an existing file at TO_PATH is kept and reported as downloaded. A response
     * other than 200, or one whose Content-Type is in UNACCEPTABLE_MIME_TYPES, is an ERROR. A
     * cancelled or failed download leaves no file behind.
     */
    private void download(Intent request) {
        String fromUrl = request.getStringExtra(E + "FROM_URI");
        String toPath = request.getStringExtra(E + "TO_PATH");
        long timestamp = request.getLongExtra(E + "TIMESTAMP", 0);

        if (isCancelled(fromUrl, timestamp)) {
            broadcastManager.sendBroadcast(result("CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", request).putExtra(E + "TO_PATH", toPath));

        File file = new File(toPath);
        boolean cancelled = false;
        if (!file.exists() || request.getBooleanExtra(E + "OVERWRITE", false)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", request.getStringExtra(E + "ACCEPT_HEADER"));

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> unacceptable =
                        request.getStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES");
                if (type != null &&
                        unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                    throw new IOException("Unacceptable content type " + type);

                cancelled = copy(connection, file, request);
            } catch (IOException e) {
                file.delete();
                broadcastManager.sendBroadcast(
                        result("ERROR", request).putExtra(E + "ERROR_MESSAGE", e.getMessage()));
                return;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        if (cancelled) {
            file.delete();
            broadcastManager.sendBroadcast(result("CANCELLED", request));
            return;
        }
        Intent downloaded = result("DOWNLOADED", request).putExtra(E + "TO_PATH", toPath);
        downloaded.putExtra(E + "AUTOPLAY", request.getBooleanExtra(E + "AUTOPLAY", false));
        downloaded.putExtra(E + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(E + "AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Writes the response body to the file, sending PROGRESS at most twice a second. TOTAL_BYTES
     * is 0 when the length is unknown. Returns true when a CANCEL stopped the copy.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        String fromUrl = request.getStringExtra(E + "FROM_URI");
        long timestamp = request.getLongExtra(E + "TIMESTAMP", 0);
        long total = Math.max(connection.getContentLength(), 0);
        long bytes = 0;
        long reportTime = 0;

        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(fromUrl, timestamp))
                    return true;
                out.write(buffer, 0, count);
                bytes += count;

                long now = System.currentTimeMillis();
                if (now - reportTime >= 500) {
                    reportTime = now;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(E + "TO_PATH", file.getPath());
                    progress.putExtra(E + "PROGRESS_BYTES", bytes);
                    progress.putExtra(E + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            return false;
        } finally {
            out.close();
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
