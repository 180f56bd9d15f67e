/*
 * Tests the track info tasks end to end. Each test gets its own loopback HTTP server on a free
 * port that serves two fixed status pages; any other path gets the server's default 404. A task is
 * started with execute, and finish blocks on its result, then drains the main looper so the result
 * callback runs on the test thread. Callbacks write into one-element arrays, because anonymous
 * classes can only capture effectively final locals. The tag tests register fake metadata with the
 * shadow retriever, keyed by the same source the task will open.
 */
package com.mivorio.dev653868.app656727;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info lookups: the live stream status page (7.html) served from 127.0.0.1, and the tags of
 * asset and remote tracks as the shadow retriever reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * A new server is created before each test and stopped after it, so no state carries over
     * between tests.
     */
    private HttpServer server;
    /**
     * Holds the scheme, host and the actual port picked at start, with no trailing slash.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Six numeric fields come first, and the song title is the rest of the body.
        serve("/live/7.html", "<html><body>3,1,7,100,5,128,Artist - Song, Part 2</body></html>");
        serve("/bad/7.html", "<html><body>Not a status page</body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Contexts match by path prefix, and each one always answers 200 with the fixed body.
     */
    private void serve(String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length sent is the byte count of the UTF-8 body, which is what the content
                // length must be, not the character count.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /**
     * Waits for the background part, then runs onPostExecute on the main looper.
     */
    private static void finish(InfoTask<?, ?> task) throws Exception {
        // Throws TimeoutException if the background part takes longer than 10 seconds, and
        // ExecutionException if it threw.
        task.get(10, TimeUnit.SECONDS);
        // The result callback is posted to the main looper and does not run until it is drained;
        // without this the result arrays stay unset.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageBesideTheStreamIsParsed() throws Exception {
        final TrackInfo[] result = new TrackInfo[1];
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                result[0] = trackInfo;
            }
        });
        // The stream URL is /live/stream, yet the page served is /live/7.html, so the task reads
        // the status page from the stream's folder.
        task.execute(base + "/live/stream");
        finish(task);

        TrackInfo info = result[0];
        // The fields 3,1,7,100,5,128 map in order to current listeners, status, peak, max,
        // capacity and bitrate.
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.listenerCapacity);
        assertEquals(128, info.bitrate);
        // The song title is the rest of the line, commas included.
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void updateCallbackGetsTheInfoAndThePage() throws Exception {
        final Object[] result = new Object[3];
        StreamInfoTask task = new StreamInfoTask(new TrackInfoOnUpdateCallback() {
            @Override
            public void onUpdate(long startTime, long endTime, int byteCount, long position,
                                 TrackInfo trackInfo, String trackInfoHtml, int state) {
                result[0] = trackInfo;
                result[1] = trackInfoHtml;
                result[2] = state;
            }
        });
        // A URL ending in a slash reaches the same /live/7.html as one naming the stream.
        task.execute(base + "/live/");
        finish(task);

        assertEquals(128, ((TrackInfo) result[0]).bitrate);
        assertEquals("<html><body>3,1,7,100,5,128,Artist - Song, Part 2</body></html>", result[1]);
        // State 0 marks a page that was read and parsed.
        assertEquals(0, result[2]);
    }

    @Test
    public void unparsablePageGivesNullOrEmptyInfoWithItsHtml() throws Exception {
        // The array starts with a non-null value, so the null checked below proves the callback
        // ran and passed null, rather than never being called.
        final TrackInfo[] plain = {TrackInfo.empty()};
        StreamInfoTask plainTask = new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                plain[0] = trackInfo;
            }
        });
        plainTask.execute(base + "/bad/stream");
        finish(plainTask);
        assertNull(plain[0]);

        final Object[] result = new Object[3];
        StreamInfoTask task = new StreamInfoTask(new TrackInfoOnUpdateCallback() {
            @Override
            public void onUpdate(long startTime, long endTime, int byteCount, long position,
                                 TrackInfo trackInfo, String trackInfoHtml, int state) {
                result[0] = trackInfo;
                result[1] = trackInfoHtml;
                result[2] = state;
            }
        });
        task.execute(base + "/bad/stream");
        finish(task);
        // The update callback gets the shared empty instance, not null, and it still receives the
        // raw page.
        assertSame(TrackInfo.empty(), result[0]);
        assertEquals("<html><body>Not a status page</body></html>", result[1]);
        assertEquals(StreamInfoTask.ERROR_UNPARSABLE, result[2]);
    }

    @Test
    public void missingPageGivesNoHtml() throws Exception {
        final Object[] result = new Object[3];
        StreamInfoTask task = new StreamInfoTask(new TrackInfoOnUpdateCallback() {
            @Override
            public void onUpdate(long startTime, long endTime, int byteCount, long position,
                                 TrackInfo trackInfo, String trackInfoHtml, int state) {
                result[0] = trackInfo;
                result[1] = trackInfoHtml;
                result[2] = state;
            }
        });
        // No context matches /none, so the server answers 404, which the task reports as
        // unreadable, with null html.
        task.execute(base + "/none/stream");
        finish(task);
        assertSame(TrackInfo.empty(), result[0]);
        assertNull(result[1]);
        assertEquals(StreamInfoTask.ERROR_UNREADABLE, result[2]);
    }

    @Test
    public void loadCallbackGetsTheErrorThenEmptyInfo() throws Exception {
        // Records the calls in order: the error code first, then whether onLoaded got the shared
        // empty instance.
        final StringBuilder calls = new StringBuilder();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                calls.append(trackInfo == TrackInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onError(String html, int code) {
                calls.append(code).append(' ');
            }
        });
        task.execute(base + "/none/stream");
        finish(task);
        // The exact string checks both calls and their order: the error code, then the empty info.
        assertEquals(StreamInfoTask.ERROR_UNREADABLE + " empty", calls.toString());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // The file holds 64 zero bytes; its content does not matter, because the shadow retriever
        // returns only metadata registered for the source.
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The key must match the descriptor, offset 0 and length 64 that the task hands to the
        // retriever, or no tags are found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Slots follow the callback's order: title, album, artist, year.
        final String[] tags = new String[4];
        AssetInfoTask task = new AssetInfoTask(new InfoTask.Callback() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                tags[0] = title;
                tags[1] = album;
                tags[2] = artist;
                tags[3] = year;
            }
        });
        task.execute(fd);
        finish(task);

        assertEquals("Song", tags[0]);
        assertEquals("Album", tags[1]);
        assertEquals("Artist", tags[2]);
        assertEquals("1999", tags[3]);
    }

    @Test
    public void remoteTagsAreReadAndMissingOnesAreNull() throws Exception {
        String url = base + "/song1.mp3";
        // Remote metadata is keyed by the URL string, and only the artist is registered.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        // Slots start as empty strings, so the nulls checked below prove that missing tags are
        // passed as null.
        final String[] tags = {"", "", "", ""};
        TrackInfoStreamTask task = new TrackInfoStreamTask(new InfoTask.Callback() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                tags[0] = title;
                tags[1] = album;
                tags[2] = artist;
                tags[3] = year;
            }
        });
        task.execute(url);
        finish(task);

        assertNull(tags[0]);
        assertNull(tags[1]);
        assertEquals("Artist", tags[2]);
        assertNull(tags[3]);
    }

    @Test
    public void updateCallbackOfATagLookupGetsEmptyInfo() throws Exception {
        final Object[] result = new Object[1];
        TrackInfoStreamTask task = new TrackInfoStreamTask(new TrackInfoOnUpdateCallback() {
            @Override
            public void onUpdate(long startTime, long endTime, int byteCount, long position,
                                 TrackInfo trackInfo, String trackInfoHtml, int state) {
                result[0] = trackInfo;
            }
        });
        // No metadata is registered for this URL, and the update callback still gets the shared
        // empty instance.
        task.execute(base + "/song2.mp3");
        finish(task);
        assertSame(TrackInfo.empty(), result[0]);
    }
}
