/*
 * Tests drive AudioService and SoundboardService by calling onStartCommand with action intents and
 * then idling the main looper, so each command and its posted follow-ups complete before the
 * assertions. setUp builds an AudioCacheService and routes every bind to that instance through
 * ServiceBinder. It also registers media info for each remote URL so that ShadowMediaPlayer can
 * prepare them. The create listener keeps the shadow of the most recently created player, and the
 * tests use it to fire completion and error events. Assertions read the service's state, the
 * Playlist's index and playerState, and the sequence of STATE_CHANGED broadcasts.
 */
package com.mivorio.dev653868.app656727;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService and SoundboardService driven through their start intents, with Robolectric's
 * MediaPlayer standing in for the device's player (the test registers each source's media info).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.mivorio.dev653868.app656727.";
    /**
     * URLs under this base are never fetched. The shadow player accepts them only because setUp
     * registers media info for each one.
     */
    private static final String BASE = "http://127.0.0.1:8632/";

    private Application app;
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService for an AudioCacheService intent connects to the cache instance built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        // The listener runs for every new MediaPlayer, so after the service recreates its player
        // this field tracks the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3", "live"}) {
            // MediaInfo(3000, 0) gives each source a duration of 3000 ms and a preparation delay
            // of 0, so prepare completes when the looper is idled.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + name),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @Test
    public void playsTheRequestedTrackAndBroadcastsItsState() {
        Playlist list = remote("a.mp3", "b.mp3");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);

        // Index 1 selects the second track, b.mp3.
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = last("broadcast.STATE_CHANGED");
        AudioItem item = state.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals(BASE + "b.mp3", item.uri);
        // This service reports player type 0 in its state broadcasts.
        assertEquals(0, state.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(app.getPackageName(), state.getPackage());
        assertEquals("b.mp3 title", last("broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("broadcast.TRACK_CHANGED"));
        assertEquals(3000, service.getDuration());
        // A remote FILE item counts as streaming.
        assertTrue(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The shadow player's position follows the looper clock, so advancing 1000 ms makes the
        // position broadcast report 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, last("broadcast.POSITION_CHANGED")
                .getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsTheService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(remote("a.mp3", "b.mp3"));
        send(service, service.getPlayAction(), 0);

        // An index of -1 leaves TRACK_INDEX out of the intent.
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.getState());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without a track index the paused track goes on: no new Preparing.
        send(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stop releases the player and clears the field. With no player, the position reads -1.
        assertNull(service.player);
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = remote("a.mp3", "b.mp3", "c.mp3");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        // Playback starts on the last track, index 2, so that the completions below test the
        // wrap-around.
        send(service, service.getPlayAction(), 2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing index 2 wraps to index 0 and keeps playing.
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, a completion replays the same track.
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(BASE + "a.mp3", service.getCurrentItem().uri);

        // A user's next still moves on while one track repeats.
        send(service, service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completing the last track ends playback and broadcasts "Stopped".
        send(service, service.getPlayAction(), 2);
        complete();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void shuffledCompletionPlaysEveryTrackOnceThenStops() {
        Playlist list = remote("a.mp3", "b.mp3", "c.mp3");
        // Shuffle is set up on the playlist with current index 1 before the service receives it.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 1);

        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        complete();
        played.add(list.getCurrentIndex());
        complete();
        played.add(list.getCurrentIndex());
        // The start plus two completions visit three indices. Equality with {0, 1, 2} shows that
        // each track played exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertTrue(service.isPlaying());

        // A third completion finds no unplayed track, so playback stops.
        complete();
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorsAreReportedAndRetriedThenPlaybackStops() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(remote("a.mp3"));
        send(service, service.getPlayAction(), 0);

        // What code 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN. The error message is built from the
        // track's title.
        shadowPlayer.invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.audio_error_playing, "a.mp3 title"),
                last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The first error is counted and playback is retried on the same track.
        assertEquals(1, service.retryCount);
        assertTrue(service.isPlaying());

        // After four errors in total the service gives up and stops.
        for (int i = 0; i < 3; i++) {
            shadowPlayer.invokeErrorListener(1, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isStopped());
    }

    @Test
    public void assetTrackIsReadFromTheAssetFolder() throws Exception {
        // File-descriptor sources are keyed as "asset@" plus the offset, so the asset's descriptor
        // matches the media info registered just below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("daybreak.ogg")) {
            // The key uses the start offset that openFd reports for this asset, which is the same
            // value the service's descriptor produces.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        Playlist list = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem("daybreak.ogg", "Daybreak", null, AudioItem.Type.ASSET))));
        list.assetFolder = "";
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);

        send(service, service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        // An ASSET item does not count as streaming, even while it plays.
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsFromZero() {
        SoundboardService service =
                Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(remote("a.mp3", "b.mp3"));
        send(service, service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The position follows the 1500 ms that the clock advanced.
        assertEquals(1500, service.getCurrentPosition());

        // PLAY with the same index while playing seeks back to 0. The state list shows that no new
        // Preparing was broadcast.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // These conditional actions toggle only when the player is in the named state.
        send(service, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, P + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());

        Intent url = new Intent(P + "soundboard.action.URL");
        url.putExtra(P + "extra.URL", BASE + "live");
        // The URL action is sent directly because send only adds a track index extra. The "live"
        // entry registered in setUp makes this source playable.
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(BASE + "live"), shadowPlayer.getDataSource());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timesAndBlinking() {
        assertEquals("0:00", TimeFormat.format(0));
        // 75999 ms is 75 whole seconds, shown as 1:15, so the milliseconds are truncated, not
        // rounded.
        assertEquals("1:15", TimeFormat.format(75999));
        // 725000 ms is 725 s, shown as 12:05, with the seconds padded to two digits.
        assertEquals("12:05", TimeFormat.format(725000));

        int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        // start is called twice, and one second of looper time must produce exactly 2 ticks.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        // After stop, another second produces no further ticks.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }

    private static Playlist remote(String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            // Each item is a FILE with title "<name> title" and no description, so the tests can
            // predict the now-playing text and error messages.
            items.add(new AudioItem(BASE + name, name + " title", null, AudioItem.Type.FILE));
        }
        return new Playlist(items);
    }

    private static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index omits the extra, so the service acts on its current track.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling lets the player's prepare and the posted state broadcasts finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete() {
        // The completion goes to the newest player, which the create listener recorded.
        shadowPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only STATE_CHANGED intents are kept, in the order they were broadcast.
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
