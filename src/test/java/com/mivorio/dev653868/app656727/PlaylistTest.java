/*
 * Tests cover building Playlists from resource arrays, the next and previous rules,
 * PlaylistAdapter rows, and four PlaylistManager IntentServices that share one contract. The
 * MANAGERS table stores each manager's class and method references for set, get and status,
 * because each manager exposes these under its own static names. The name derived from the class
 * builds the action strings, the playlist file name and the resource array names. run sends LOAD,
 * EXPAND and SAVE to onHandleIntent by reflection so the work finishes on the test thread, sends
 * CANCEL through onStartCommand, and returns only the broadcasts of that one request.
 */
package com.mivorio.dev653868.app656727;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playlists built from the screens' arrays, the play-order rules, the adapter rows, and the four
 * playlist managers' LOAD / EXPAND / SAVE / CANCEL with their broadcasts and statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String P = "com.mivorio.dev653868.app656727.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** The screens' arrays name the .m3u on the stub server. */
    @Before
    public void startServer() throws Exception {
        // A fresh server from ScreenTestSupport is started for each test and stopped in
        // stopServer.
        server = ScreenTestSupport.startServer();
    }

    @After
    public void stopServer() {
        // The null check keeps a failed start from also raising an error during teardown.
        if (server != null) {
            server.stop(0);
        }
    }

    /** One manager with its own static API names; its arrays are R.array.<name>_track_*. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String name;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            // Removing the "_PlaylistManager" suffix from the class's simple name gives the prefix
            // used in actions, file names and array names.
            this.name = type.getSimpleName().replace("_PlaylistManager", "");
            this.set = set;
            this.get = get;
            this.status = status;
        }
    }

    /**
     * The order of this table must match the sizes array in everyManagerLoadsExpandsAndSaves.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio182504_PlaylistManager.class, Audio182504_PlaylistManager::setCurrentPlaylist,
                    Audio182504_PlaylistManager::getCurrentPlaylist, Audio182504_PlaylistManager::readStatus),
            new Manager(Audio182505_PlaylistManager.class, Audio182505_PlaylistManager::setLoadedPlaylist,
                    Audio182505_PlaylistManager::getLoadedPlaylist, Audio182505_PlaylistManager::getStatus),
            new Manager(Audio182506_PlaylistManager.class, Audio182506_PlaylistManager::setCurrentPlaylist,
                    Audio182506_PlaylistManager::getCurrentPlaylist, Audio182506_PlaylistManager::getStatus),
            new Manager(Audio182507_PlaylistManager.class, Audio182507_PlaylistManager::setLoadedPlaylist,
                    Audio182507_PlaylistManager::getLoadedPlaylist, Audio182507_PlaylistManager::readStatus),
    };

    /** Runs one request on the manager's worker method and returns the broadcasts it sent. */
    private List<Intent> run(IntentService service, Manager m, String action, Intent extras) {
        ShadowApplication shadow = shadowOf(app);
        // Clearing first means the returned list holds only this request's broadcasts.
        shadow.clearBroadcastIntents();
        // For example, the actions take the form P + "<name>.PlaylistManager.action.LOAD".
        Intent intent = new Intent(P + m.name + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", m.name + "_playlist.json");
        if (extras != null) {
            intent.putExtras(extras);
        }
        // CANCEL goes through onStartCommand and the other actions run directly. The tests then
        // check that a cancel changes how the next request ends.
        if ("CANCEL".equals(action)) {
            service.onStartCommand(intent, 0, 1);
        } else {
            invokeHandle(service, intent);
        }
        return shadow.getBroadcastIntents();
    }

    private static void invokeHandle(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod searches only the runtime class itself, so each manager must
            // declare onHandleIntent. setAccessible is needed because the method is protected.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (Exception e) {
            // Reflection failures, including exceptions thrown inside onHandleIntent, are turned
            // into test failures.
            throw new AssertionError(e);
        }
    }

    private Intent arrays(Manager m) {
        Intent extras = new Intent();
        String[][] keys = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"},
                {"TRACK_TYPES", "types"}};
        for (String[] key : keys) {
            // Each array id is looked up by name, "<name>_track_files" and so on. getIdentifier
            // returns 0 when no such array exists.
            extras.putExtra(EXTRA + key[0] + "_RES_ID", app.getResources().getIdentifier(
                    m.name + "_track_" + key[1], "array", app.getPackageName()));
        }
        return extras;
    }

    private static void assertBroadcast(List<Intent> sent, Manager m, String broadcast, PlaylistStatus status) {
        // Only the last broadcast is checked, and an empty list throws here.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + m.name + ".PlaylistManager.broadcast." + broadcast, last.getAction());
        if (status != null) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Playlist fromArrays(Application app, String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = id;
        return builder.fromResources(app, files, titles, descriptions, types).build();
    }

    @Test
    public void playlistIsBuiltFromTheScreenArrays() {
        Playlist playlist = fromArrays(app, "Audio182506/p", R.array.Audio182506_track_files,
                R.array.Audio182506_track_titles, R.array.Audio182506_track_descriptions,
                R.array.Audio182506_track_types);
        assertEquals(4, playlist.size());
        assertTrue(playlist.get(0).type.isStream());
        assertTrue(playlist.get(1).isAsset());
        assertTrue(playlist.get(3).isDownloadable());
        assertTrue(playlist.get(3).hasShareableUri());
        assertEquals("Sunrise", playlist.get(1).title);
        // Index 4 is past the four items, and get returns null instead of throwing.
        assertNull(playlist.get(4));
        assertEquals(3, playlist.indexOfUri("http://127.0.0.1:8632/meadow.ogg"));
        // The types and files arrays given to isExpandable are the same ones used to build this
        // playlist.
        assertTrue(Playlist.isExpandable(app, R.array.Audio182506_track_types, R.array.Audio182506_track_files));
        assertFalse(playlist.get(0).isSameAs(AudioItem.none()));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = fromArrays(app, "Audio182507/p", R.array.Audio182507_track_files,
                R.array.Audio182507_track_titles, R.array.Audio182507_track_descriptions,
                R.array.Audio182507_track_types);
        playlist.setCurrentIndex(2);
        // With repeat OFF, next from the last index 2 goes to -1, meaning nothing is current.
        playlist.next(Playlist.TriggerSource.MANUAL);
        assertEquals("OFF stops at the end", -1, playlist.getCurrentIndex());
        // From -1, next starts again at 0.
        playlist.next(Playlist.TriggerSource.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // With OFF, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.TriggerSource.COMPLETION);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completion keeps index 0, while a MANUAL next still moves on to 1.
        playlist.next(Playlist.TriggerSource.COMPLETION);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.TriggerSource.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffle keeps the current track and then plays every other track once.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling keeps the current index 1.
        assertEquals(1, playlist.getCurrentIndex());
        boolean[] seen = new boolean[3];
        seen[1] = true;
        for (int i = 0; i < 2; i++) {
            playlist.next(Playlist.TriggerSource.COMPLETION);
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[2]);
        playlist.next(Playlist.TriggerSource.COMPLETION);
        // Once the other two tracks have played, the next completion gives -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void adapterRowTapPlaysAndCurrentRowShowsState() {
        // The playlist is built from the three-item arrays but shown with this screen's row
        // layout.
        Playlist playlist = fromArrays(app, "Audio182504/p", R.array.Audio182507_track_files,
                R.array.Audio182507_track_titles, R.array.Audio182507_track_descriptions,
                R.array.Audio182507_track_types);
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        final int[] tapped = {-1};
        PlaylistAdapter adapter = new PlaylistAdapter(app, position -> tapped[0] = position,
                (ContextMenu menu, int position) -> { }, playlist, R.layout.audio_list_row_audio182504);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // An exact 480x800 measure and layout makes the RecyclerView bind its rows, and all three
        // fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        // Only the current row, index 1 with the Playing state, shows row_state. The other rows
        // keep its space but hide it.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // Clicking the row view reports its adapter position to the click callback.
        list.getChildAt(2).performClick();
        assertEquals(2, tapped[0]);
        assertEquals("meadow.ogg", adapter.getItem(2).title);
    }

    @Test
    public void everyManagerLoadsExpandsAndSaves() throws Exception {
        // These are the expected item counts after expanding, in MANAGERS order.
        int[] sizes = {5, 4, 4, 3};
        for (int i = 0; i < MANAGERS.length; i++) {
            Manager m = MANAGERS[i];
            IntentService service = Robolectric.setupService(m.type);

            List<Intent> sent = run(service, m, "LOAD", null);
            // Before anything has been saved, LOAD finds no file.
            assertBroadcast(sent, m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            // An empty playlist titled "Title" is set as current. EXPAND fills it from the arrays
            // and keeps its title.
            m.set.accept(new Playlist.PlaylistExpander(m.name + "/p", "Title").build());
            Intent expand = arrays(m);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            sent = run(service, m, "EXPAND", expand);
            // The first broadcast is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED, so saving
            // follows the expansion within the same request.
            assertEquals(P + m.name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
            assertBroadcast(sent, m, "PLAYLIST_SAVED", null);
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            Playlist expanded = m.get.get();
            assertEquals(m.name, sizes[i], expanded.size());
            assertEquals("Title", expanded.title);

            // Clearing the in-memory playlist forces LOAD to read the saved file.
            m.set.accept(null);
            sent = run(service, m, "LOAD", null);
            assertBroadcast(sent, m, "PLAYLIST_LOADED", null);
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.get.get();
            // The reloaded playlist must match the expanded one as a whole and item by item.
            assertTrue(loaded.isSame(expanded));
            assertEquals(expanded.title, loaded.title);
            assertEquals(expanded.size(), loaded.size());
            for (int t = 0; t < expanded.size(); t++) {
                assertTrue(loaded.get(t).isSameAs(expanded.get(t)));
            }

            // Sleeping 20 ms makes the file older than the 5 ms maximum age passed next, so LOAD
            // reports STALE.
            Thread.sleep(20);
            Intent stale = new Intent();
            stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
            sent = run(service, m, "LOAD", stale);
            assertBroadcast(sent, m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            m.set.accept(null);
            // SAVE with no current playlist ends in ERROR with status ERROR_SAVING.
            sent = run(service, m, "SAVE", null);
            assertBroadcast(sent, m, "ERROR", PlaylistStatus.ERROR_SAVING);
        }
    }

    @Test
    public void playlistEntryThatCannotBeFetchedFailsTheExpand() throws Exception {
        // Binding port 0 and closing the socket yields a port with nothing listening, so fetching
        // from it fails.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // One entry that cannot be fetched makes build() return null for the whole playlist.
        assertNull(expander.addTracks(new String[]{"a.ogg", "http://127.0.0.1:" + closedPort + "/list.m3u"},
                new String[]{"a", "x"}, new String[]{"d", "d"}, new String[]{"asset", "playlist"}).build());
    }

    @Test
    public void unreadableFileIsNotLoadedRatherThanCancelled() throws Exception {
        for (Manager m : MANAGERS) {
            // Mode 0 is MODE_PRIVATE. Text that is not JSON is written under the same file name
            // that run sends.
            OutputStream out = app.openFileOutput(m.name + "_playlist.json", 0);
            out.write("not json".getBytes("UTF-8"));
            out.close();
            IntentService service = Robolectric.setupService(m.type);
            assertBroadcast(run(service, m, "LOAD", null), m, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));

            // A CANCEL after the failed load changes the next LOAD: it ends in ERROR with
            // CANCELLED_LOADING.
            run(service, m, "CANCEL", null);
            assertBroadcast(run(service, m, "LOAD", null), m, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        }
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() {
        for (Manager m : MANAGERS) {
            IntentService service = Robolectric.setupService(m.type);
            m.set.accept(new Playlist.PlaylistExpander(m.name + "/p", "Title").build());
            run(service, m, "CANCEL", null);
            List<Intent> sent = run(service, m, "EXPAND", arrays(m));
            // The cancelled expand sends exactly one broadcast, and no EXPANDED or SAVED
            // broadcast.
            assertEquals(m.name, 1, sent.size());
            assertBroadcast(sent, m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
    }

    @Test
    public void cancelledExpanderFetchesNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // A new expander starts out pending.
        assertTrue(expander.isPending());
        expander.cancel();
        // After cancel, addTracks fetches nothing, and build() still returns a playlist, which is
        // empty.
        assertNotNull(expander.addTracks(new String[]{"http://127.0.0.1:8632/list.m3u"}, new String[]{"x"},
                new String[]{"d"}, new String[]{"playlist"}).build());
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }
}
