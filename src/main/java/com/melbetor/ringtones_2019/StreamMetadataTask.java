package com.melbetor.ringtones_2019;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from the /7.html page at the stream URL's host and port. The
 * page holds one line of seven comma-separated values: current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which takes the rest of the line and
 * so may contain commas. Execute it with the stream URL.
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Both methods are called on the main thread. After onError the task still calls onResult,
     * with TrackMetadata.empty(), so the caller's progress dialog always closes.
     */
    interface Callback {
        void onResult(TrackMetadata md);

        /**
         * @param url  the stream URL the task was executed with
         * @param code -1 the server answered but not with 200, -2 an I/O failure or timeout,
         *             -3 a 200 whose body did not parse
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;
    private String url;
    private int errorCode;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers of this kind send the audio stream itself to agents that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            TrackMetadata md = parse(body.toString());
            if (md == null) {
                errorCode = -3;
            }
            return md;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the page, stripped of its tags, is not seven values with six numbers.
     */
    private static TrackMetadata parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        if (md == null) {
            callback.onError(url, errorCode);
            md = TrackMetadata.empty();
        }
        callback.onResult(md);
    }
}
