package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio182505 and Audio182507 screens: each lists its tracks, and a row tap hands the screen's
 * playlist to AudioService with a PLAY intent for that row. The services are bound through
 * Robolectric; AudioService itself is not started, so nothing plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String P = "com.mivorio.dev653868.app656727.";

    private Application app;
    private AudioService audioService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @Test
    public void audio182505ListsItsArraysAndPlaysATappedRow() {
        // The service is busy with another screen's playlist, so only the tap hands it this one.
        Playlist other = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio182506_track_files, R.array.Audio182506_track_titles,
                R.array.Audio182506_track_descriptions, R.array.Audio182506_track_types).build();
        other.id = "other";
        audioService.setPlaylist(other);
        Audio182505 screen = Robolectric.buildActivity(Audio182505.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.Audio182505_activity_title), screen.getTitle().toString());

        PlaylistAdapter adapter = adapter(screen);
        assertArrayEquals(app.getResources().getStringArray(R.array.Audio182505_track_titles),
                titles(adapter));
        assertSame(other, audioService.getPlaylist());

        tapRow(screen, 1);
        assertEquals("Audio182505/playlist_656727_653868_182505", audioService.getPlaylist().id);
        assertSame(adapter.getItem(1), audioService.getPlaylist().get(1));
        assertPlayIntent(1);
    }

    @Test
    public void audio182507ExpandsItsPlaylistThroughItsManagerAndPlaysATappedRow() throws Exception {
        HttpServer server = startStubServer();
        try {
            Audio182507 screen = Robolectric.buildActivity(Audio182507.class).setup().get();
            idle();
            Audio182507_PlaylistManager manager =
                    Robolectric.buildService(Audio182507_PlaylistManager.class).create().get();
            // No saved playlist yet: LOAD reports PLAYLIST_NOT_LOADED and the screen asks for
            // EXPAND, which fetches the remote .m3u.
            manager.onHandleIntent(started(Audio182507_PlaylistManager.ACTION_LOAD));
            idle();
            manager.onHandleIntent(started(Audio182507_PlaylistManager.ACTION_EXPAND));
            idle();

            PlaylistAdapter adapter = adapter(screen);
            assertArrayEquals(new String[]{"Daybreak", "harbour.ogg", "meadow.ogg"}, titles(adapter));
            assertEquals("http://127.0.0.1:8632/meadow.ogg", adapter.getItem(2).uri);
            assertEquals(PlaylistStatus.SAVED, Audio182507_PlaylistManager.readStatus(app));

            tapRow(screen, 2);
            assertSame(Audio182507_PlaylistManager.getLoadedPlaylist(), audioService.getPlaylist());
            assertPlayIntent(2);
        } finally {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /**
     * StubServer sits in the default package (stubs/server), so it is reached by reflection. Null
     * when one already serves the port.
     */
    private static HttpServer startStubServer() throws Exception {
        try {
            return (HttpServer) Class.forName("StubServer").getMethod("start", int.class, File.class)
                    .invoke(null, 8632, new File("stubs/www"));
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
            return null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String[] titles(PlaylistAdapter adapter) {
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter.getItem(i).title;
        }
        return titles;
    }

    private static void tapRow(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The next started service intent with this action; earlier ones are skipped.
     */
    private Intent started(String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(action, intent);
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    private void assertPlayIntent(int position) {
        Intent play = started(audioService.getPlayAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(position, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
