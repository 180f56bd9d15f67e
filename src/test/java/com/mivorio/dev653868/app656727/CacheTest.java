/*
 * Tests drive the offline audio cache end to end against a loopback HTTP server that serves a
 * 40000-byte pattern, and then test the ringtone service against a content provider registered for
 * the media authority. Each cache test calls AudioCacheService, takes the FileDownloader,
 * AudioCacheLoader or AudioCacheSaver intent that the call queued, and runs that service by hand.
 * waitFor polls the cache state while idling the main looper, so that results which worker threads
 * post back to the main thread get delivered. Broadcasts are read from the shadow application's
 * recorded intents, and for each action only the last matching intent is used.
 */
package com.mivorio.dev653868.app656727;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.mivorio.dev653868.app656727.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The offline cache (AudioCacheService with FileDownloader, FileDeleteTask, AudioCacheSaver and
 * AudioCacheLoader) against a local HTTP server, and SetRingtoneService against a stand-in media
 * store. Robolectric records started services without running them, so each test runs the
 * service the code under test started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CacheTest {
    /**
     * Every broadcast action and extra name that is checked is this package prefix plus a suffix,
     * so each concatenation must match the app's strings exactly.
     */
    private static final String P = "com.mivorio.dev653868.app656727.";
    /**
     * setUp fills the array with (byte) i, so byte k equals k mod 256 as a signed byte (200
     * becomes -56). Because the pattern repeats, assertArrayEquals catches a copy that is
     * truncated, shifted or reordered.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh latch. The slow handler
     * blocks on it, and both the cancel test and tearDown release it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port. A backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song1.mp3", ex -> respond(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", true));
        server.createContext("/page.html", ex -> respond(ex, "text/html", false));
        // A cached pool gives each exchange its own thread, so a slow response that is blocked on
        // the latch does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The base URL is built only after start(), from the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counting down before stop(0) frees a handler thread that would otherwise wait up to 10
        // seconds on the latch.
        release.countDown();
        server.stop(0);
    }

    /** The slow response sends 1000 bytes, then waits for release before the rest. */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A response length of 0 selects chunked encoding, so no Content-Length is sent and the
        // client has to read until the stream ends.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        // The first 1000 bytes are flushed straight away, so the downloader receives data and can
        // report DOWNLOADING while the slow response is still held back.
        out.write(SONG, 0, 1000);
        out.flush();
        try {
            // The wait is capped at 10 seconds. If it times out, await returns false and the
            // remaining bytes are sent anyway.
            if (slow) release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The handler may only throw IOException, so the interruption is wrapped in one.
            throw new IOException(e);
        }
        // This sends the remaining 39000 bytes, starting at offset 1000, and closing the body ends
        // the chunked response.
        out.write(SONG, 1000, SONG.length - 1000);
        out.close();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a state that is already reached returns
        // at once. The loop gives up after 1000 rounds of 10 ms, about 10 seconds.
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue("timed out", n < 1000);
            Thread.sleep(10);
            // Idling runs the messages that worker threads posted to the main looper. Without it,
            // a state change delivered through a Handler would never become visible.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextStarted(Class<?> service) {
        // getNextStartedService removes the intent it returns from the queue, so consecutive calls
        // walk through the started services in order. It returns null when the queue is empty, and
        // the next line then fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        // The loop keeps overwriting found, so the result is the most recent matching broadcast,
        // or null if there is none.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream. The stream is closed before the bytes are
        // returned.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private AudioCacheService newCacheService() {
        // create() runs onCreate only. Nothing is started until a test calls the cache's methods.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Asks the cache service for the URL and runs the FileDownloader it starts. */
    private FileDownloader download(AudioCacheService cache, String url, boolean play) {
        // After the cache accepts the request, the queued FileDownloader intent is delivered with
        // startId 1. The instance is returned so that the cancel test can send a later command to
        // the same running downloader.
        assertTrue(cache.download(url, false, play));
        Intent intent = nextStarted(FileDownloader.class);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    private void runLoader() {
        Intent intent = nextStarted(AudioCacheLoader.class);
        // Calling onHandleIntent directly does the load on the test thread, so it finishes before
        // the looper is idled to deliver what it posted.
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runSaver() {
        Intent intent = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadGoesThroughFileDownloaderToDownloaded() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = base + "/song1.mp3";
        download(cache, url, true);
        // The status only becomes DOWNLOADED after the whole body has been read, and the body
        // arrives in two parts.
        waitFor(() -> cache.getStatus(url) == CacheState.DOWNLOADED);

        assertTrue(cache.isCached(url));
        String path = cache.getFilePath(url);
        assertTrue(path.startsWith(cache.getCacheDirPath()));
        // A full match with SONG shows that both the 1000-byte part and the 39000-byte part were
        // written in order.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        Intent done = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        // The play flag passed to download comes back on the finished broadcast as AUTOPLAY.
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // A second request finds the file and starts no download.
        assertTrue(cache.download(url, false, false));
        // A cached URL reports READY, not DOWNLOADED, once it is requested again.
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = base + "/page.html";
        download(cache, url, false);
        waitFor(() -> cache.getStatus(url) == CacheState.ERROR);

        assertFalse(cache.isCached(url));
        // Refusing the response by content type leaves no partial file at the path the cache
        // assigned.
        assertFalse(new File(cache.getFilePath(url)).exists());
        Intent error = lastBroadcast(P + "AudioCache.broadcast.ERROR");
        // The error text has to name the refused type taken from the response header.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = base + "/slow.mp3";
        FileDownloader downloader = download(cache, url, false);
        // DOWNLOADING can be observed here because the server has flushed 1000 bytes and is now
        // blocked on the latch.
        waitFor(() -> cache.getStatus(url) == CacheState.DOWNLOADING);

        // The cancel request queues another FileDownloader intent. It is delivered with startId 2
        // to the same instance that runs the transfer, not to a new service.
        cache.cancelDownload(url);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Releasing the server lets the blocked read return, so the downloader can act on the
        // cancellation.
        release.countDown();
        waitFor(() -> cache.getStatus(url) == CacheState.CANCELLED);

        assertFalse(cache.isCached(url));
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = base + "/song1.mp3";
        download(cache, url, false);
        waitFor(() -> cache.isCached(url));
        String path = cache.getFilePath(url);

        // The delete is asynchronous, so the test waits until isCached turns false before it
        // checks the disk.
        assertTrue(cache.deleteCachedFile(url));
        waitFor(() -> !cache.isCached(url));

        assertFalse(new File(path).exists());
        // After a delete the entry stays in the map and returns to READY.
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals(path, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void mapIsSavedAndLoadedAgainWhenSwitchingCaches() {
        AudioCacheService cache = newCacheService();
        // This URL is never fetched. Its entry is filled in by hand below.
        String url = "http://127.0.0.1:8632/song1.mp3";
        // On the first switch there is no previous map to save, so only a loader is queued.
        // nextStarted would fail if a saver came first.
        cache.switchCache("Audio182504_cache.dat");
        runLoader(); // no file yet: an empty map
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.LOADED"));
        // The entry is built directly with a path, a downloaded flag and a state, so the saved and
        // reloaded map has something to compare.
        cache.setFilePath(url, "/x/song1.mp3");
        cache.setDownloaded(url, true);
        cache.setState(url, CacheState.READY);

        cache.switchCache("Audio182506_cache.dat");
        runSaver();  // saves the 504 map, then loads the 506 one
        runLoader();
        // The newly loaded map does not contain the entry added to the other cache.
        assertFalse(cache.contains(url));

        cache.switchCache("Audio182504_cache.dat");
        runSaver();
        runLoader();
        // Switching back reloads the saved map, and the entry comes back with its flag, state and
        // path.
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getStatus(url));
        // The file name is the last path component of "/x/song1.mp3".
        assertEquals("song1.mp3", cache.getFileName(url));
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultRingtone() throws Exception {
        // create("media") registers the provider under the media authority.
        MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        // RingtoneManager adds the user id to the authority before it asks for the type.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/audio/media/1"), written);

        Intent intent = ringtoneIntent(new AudioItem("daybreak.ogg", "Daybreak", "", AudioItem.Type.ASSET));
        // onHandleIntent runs on the test thread, so the insert, the copy and the broadcast are
        // all finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        assertNotNull(lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
        // The system default ringtone setting must now point at the row the provider returned.
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", media.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The written bytes must equal the asset's bytes exactly, as read through the same
        // AssetManager.
        assertArrayEquals(read(app.getAssets().open("daybreak.ogg")), written.toByteArray());
    }

    @Test
    public void setRingtoneServiceReportsAMissingTrack() {
        // No asset by this name is expected, so the service has to report ERROR and must never
        // send RINGTONE_SET.
        Intent intent = ringtoneIntent(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET));
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        assertNotNull(lastBroadcast(P + "SetRingtoneService.ERROR"));
        assertNull(lastBroadcast(P + "SetRingtoneService.RINGTONE_SET"));
    }

    private Intent ringtoneIntent(AudioItem item) {
        // The item, folder and ringtone type are passed as extras under prefixed keys.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        return intent;
    }

    /** Stands in for the device's media store: it takes one row and knows its type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * This holds the values from the last insert and stays null until an insert happens.
         */
        ContentValues values;
        Uri inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues newValues) {
            values = newValues;
            // withAppendedId adds "/1" to the given URI, so every insert yields id 1.
            inserted = ContentUris.withAppendedId(uri, 1);
            return inserted;
        }

        @Override
        public String getType(Uri uri) {
            // The type is answered from the inserted row's MIME_TYPE, so this only serves requests
            // made after an insert.
            return values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The other operations do nothing: query returns no cursor, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues newValues, String selection, String[] args) {
            return 0;
        }
    }
}
