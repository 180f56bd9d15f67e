/*
 * doInBackground builds the status page URL from the first argument, reads the page into html and
 * hands it to TrackInfo.parse. onPostExecute then sends a non-null result to listener.onLoaded and
 * null to listener.onError, along with html and errorCode. Each constructor adapts one of three
 * callback styles into that single LoadCallback, so the lookup itself never depends on which style
 * the caller chose. startTime, endTime, html and errorCode are written during the lookup and read
 * afterwards by the result callbacks.
 */
package com.mivorio.dev653868.app656727;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, "7.html" beside the stream URL, and parses it into
 * a TrackInfo.
 */
class StreamInfoTask extends InfoTask<String, TrackInfo> {
    /**
     * The page was read but could not be parsed; the html is passed on.
     */
    static final int ERROR_UNPARSABLE = -1;
    /**
     * The page could not be read.
     */
    static final int ERROR_UNREADABLE = -2;

    /**
     * A null info means the status page could not be read or parsed.
     */
    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);
    }

    interface LoadCallback {
        void onLoaded(TrackInfo trackInfo);

        void onError(String html, int code);
    }

    /**
     * The only callback onPostExecute calls; each constructor builds it around the caller's
     * callback.
     */
    private final LoadCallback listener;
    private long startTime;
    private long endTime;
    /**
     * Stays null when the page could not be read, so onError may receive a null html.
     */
    private String html;
    /**
     * Records how far the lookup got: ERROR_UNREADABLE until the page is in hand and
     * ERROR_UNPARSABLE after it, so a null result reports the step where it stopped.
     */
    private int errorCode;

    /**
     * Every lookup ends in onLoaded: a failure is reported to onError first, then empty info
     * follows, as the other callbacks get it.
     */
    StreamInfoTask(final LoadCallback callback) {
        listener = new LoadCallback() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                callback.onLoaded(trackInfo);
            }

            @Override
            public void onError(String html, int code) {
                callback.onError(html, code);
                callback.onLoaded(TrackInfo.empty());
            }
        };
    }

    StreamInfoTask(final Callback callback) {
        listener = new LoadCallback() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                callback.onTrackInfo(trackInfo);
            }

            @Override
            public void onError(String html, int code) {
                // Both error codes collapse to a null info here, and the html is dropped.
                callback.onTrackInfo(null);
            }
        };
    }

    /**
     * The callback gets TrackInfo.empty() and the error code as state when the page gives no info.
     */
    StreamInfoTask(final TrackInfoOnUpdateCallback callback) {
        listener = new LoadCallback() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                // html is non-null here because onLoaded only follows a page that was read and
                // parsed; byteCount gets its character count.
                callback.onUpdate(startTime, endTime, html.length(), 0, trackInfo, html, 0);
            }

            @Override
            public void onError(String html, int code) {
                // Reports a byteCount of 0, and html is null when the page was unreadable.
                callback.onUpdate(startTime, endTime, 0, 0, TrackInfo.empty(), html, code);
            }
        };
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        startTime = System.currentTimeMillis();
        errorCode = ERROR_UNREADABLE;
        try {
            // "http://host/live/stream" gives "http://host/live/7.html", "http://host:8000" gives
            // "http://host:8000/7.html".
            URL url = new URL(new URL(urls[0]), "7.html");
            // openConnection sends nothing yet; the request goes out at getInputStream.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast servers send the audio stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // For an HTTP error status such as 404, getInputStream throws an IOException,
                // which ends in ERROR_UNREADABLE.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                // Runs even when reading fails, so the connection is released before the exception
                // reaches the catch below.
                connection.disconnect();
            }
            // Set only once the page has been read, so a null from parse goes out with this code.
            errorCode = ERROR_UNPARSABLE;
            return TrackInfo.parse(html);
        } catch (IOException e) {
            // Only IOException is caught, MalformedURLException from a bad stream URL included;
            // errorCode still says how far the lookup got.
            e.printStackTrace();
            return null;
        } finally {
            // Set on every path, so the update callback's timing also covers failed lookups.
            endTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            listener.onLoaded(trackInfo);
        } else {
            listener.onError(html, errorCode);
        }
    }
}
