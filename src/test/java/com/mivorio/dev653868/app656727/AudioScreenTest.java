/*
 * Robolectric tests that drive the two audio screens through taps, buttons, menus and dialogs.
 * Each test builds a screen, lets the ScreenTestSupport helpers run the pending playlist work
 * (loadOrExpand, manage) and checks the visible text, the playlist, the audio service and the
 * intents the screen started. After a click that reaches the service, each test hands the matching
 * action on with toService before checking the service, so every assertion sees the state that
 * action left behind.
 */
package com.mivorio.dev653868.app656727;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio182504 and Audio182506 screens used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest extends ScreenTestSupport {
    public AudioScreenTest() {
        super("sunrise.ogg");
    }

    /** Starts a screen; with no saved list its LOAD fails and EXPAND fetches the .m3u. */
    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        loadOrExpand(type);
        return screen;
    }

    @Test
    public void audio182504ExpandsItsPlaylistAndARowTapPlaysThatTrack() {
        Audio182504 screen = open(Audio182504.class);
        assertArrayEquals(new String[]{"Sunrise", "Daybreak", "harbour.ogg", "meadow.ogg", "Mivorio Live"},
                titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio182504_PlaylistManager.readStatus(app));
        // Before any tap there is no current track, so goToCurrentTrack gives 0 and a toast says
        // why.
        assertEquals(0, goToCurrentTrack(screen));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // tap returns the intent sent to the service, and its TRACK_INDEX extra must be the tapped
        // row.
        assertEquals(1, tap(screen, 1).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        // The playlist id pairs the screen name with its playlist name; the next test checks the
        // same form for Audio182506.
        assertEquals("Audio182504/playlist_656727_653868_182504", audio.getPlaylist().id);
        assertEquals("Daybreak", text(screen, R.id.track_title));
        // While playing, pause shows and play hides; this assert and the next one check the swap.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(1, goToCurrentTrack(screen));
    }

    @Test
    public void audio182506ExpandsItsPlaylistThroughItsManagerSavesItAndASecondOpenLoadsIt() {
        // The controller is kept so this first screen can be torn down before the second one is
        // built.
        ActivityController<Audio182506> first = Robolectric.buildActivity(Audio182506.class).setup();
        // With nothing saved yet, LOAD leaves the status NOT_FOUND, and only then does EXPAND run.
        manage(Audio182506.class, "LOAD");
        assertEquals(PlaylistStatus.NOT_FOUND, Audio182506_PlaylistManager.getStatus(app));
        manage(Audio182506.class, "EXPAND");
        String[] expanded = {"Mivorio Live", "Sunrise", "harbour.ogg", "meadow.ogg"};
        // Audio182506 lists the live stream first, while Audio182504 lists it last.
        assertArrayEquals(expanded, titles(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audio182506_PlaylistManager.getStatus(app));
        // In this order row 3 is meadow.ogg, so the current item must carry that URL.
        assertEquals(3, tap(first.get(), 3).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals(BASE + "meadow.ogg", audio.getCurrentItem().uri);
        assertEquals("meadow.ogg", text(first.get(), R.id.track_title));
        assertEquals(3, goToCurrentTrack(first.get()));
        // Destroying the first screen makes the second one depend on what was saved, not on a live
        // activity.
        first.pause().stop().destroy();

        Audio182506 again = Robolectric.buildActivity(Audio182506.class).setup().get();
        manage(Audio182506.class, "LOAD");
        // The second LOAD finds the saved list and reports FRESH, so no EXPAND runs and the rows
        // must equal the first expansion.
        assertEquals(PlaylistStatus.FRESH, Audio182506_PlaylistManager.getStatus(app));
        assertArrayEquals(expanded, titles(again));
        assertEquals(2, tap(again, 2).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(BASE + "harbour.ogg", audio.getCurrentItem().uri);
        assertEquals("Audio182506/playlist_656727_653868_182506", audio.getPlaylist().id);
    }

    @Test
    public void playerButtonsDriveTheService() {
        Audio182504 screen = open(Audio182504.class);
        // Row 0 starts playing so the buttons have a track to act on.
        tap(screen, 0);

        // Each button sends an action to the service; toService passes it on so the service state
        // can be checked straight after.
        click(screen, R.id.pause);
        toService(A + "PAUSE");
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.play);
        // Play resumes the current track, which is row 0.
        assertEquals(0, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());

        // Next and then Previous must return to the first title.
        click(screen, R.id.next);
        toService(A + "NEXT");
        assertEquals("Daybreak", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        toService(A + "PREVIOUS");
        assertEquals("Sunrise", text(screen, R.id.track_title));

        click(screen, R.id.stop);
        toService(A + "STOP");
        assertTrue(audio.isStopped());
        // Stopping clears the title text.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void aTrackThatKeepsFailingLeavesTheErrorInTheTitle() {
        // A 5 s track that reports MEDIA_ERROR_UNKNOWN after 1 s. Registered under meadow.ogg's
        // URL, it makes only that row fail.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "meadow.ogg"), failing);
        Audio182504 screen = open(Audio182504.class);
        tap(screen, 3);

        // Ten seconds of main looper time let the error and everything that follows it play out,
        // so the state is final before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.audio_error_playing, "meadow.ogg"), text(screen, R.id.track_title));
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() {
        Audio182506 screen = open(Audio182506.class);
        tap(screen, 1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The maximum of 5000 and the "0:05" label both come from the same 5000 ms duration.
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        // Two seconds of looper time advance playback. Dividing by 1000 accepts any progress from
        // 2000 to 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(screen, R.id.time_current));

        // Calling the listener with fromUser true imitates a drag to 4000 ms; idle then lets the
        // seek reach the player and the label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndSurviveARestart() {
        ActivityController<Audio182506> first = Robolectric.buildActivity(Audio182506.class).setup();
        Audio182506 screen = first.get();
        // loadOrExpand is called directly rather than through open, because the controller must be
        // kept for the restart below.
        loadOrExpand(Audio182506.class);
        tap(screen, 1);
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist list = audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The shuffled order starts at the current track and plays every other one once.
        Set<String> heard = new HashSet<>(Arrays.asList(audio.getCurrentItem().title));
        // The starting track plus three Next presses cover all four rows, so the set must hold
        // every title exactly once.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.next);
            toService(A + "NEXT");
            heard.add(audio.getCurrentItem().title);
        }
        assertEquals(new HashSet<>(Arrays.asList(titles(screen))), heard);

        // Tapping the repeat indicator first switches to ONE_TRACK; choosing repeat_mode_all from
        // the menu then sets ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        choose(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        // The player is stopped before the screen is destroyed, which lets the service end as the
        // comment below expects.
        click(screen, R.id.stop);
        toService(A + "STOP");
        first.pause().stop().destroy();

        // The stopped service has ended; a new one serves the new screen.
        newAudioService();
        Audio182506 again = open(Audio182506.class);
        // The new screen holds a different Playlist object whose modes still match, so the modes
        // were restored from storage rather than kept in memory.
        assertNotSame(list, audio.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The menu check marks follow the restored modes.
        assertTrue(options(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The tags are registered on the shadow retriever for the asset before the screen is
        // built, so the lookup finds them.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Sunrise Theme", "Mornings", "Mivorio Band", "2019"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(asset("sunrise.ogg"), keys[i], tags[i]);
        }
        ActivityController<Audio182504> shown = Robolectric.buildActivity(Audio182504.class).setup();
        loadOrExpand(Audio182504.class);

        rowMenu(shown.get(), 0, 6);
        Dialog info = trackInfo(shown.get());
        assertEquals("Sunrise Theme", text(info, R.id.title_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("Mivorio Band", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        // The description comes from the item itself, not from a tag.
        assertEquals("A calm start", text(info, R.id.description_text));
        info.cancel();

        // Repeats the lookup through recreateDuringLookup; the dialog on the returned screen must
        // still show the title tag.
        info = trackInfo(recreateDuringLookup(shown, 0));
        assertEquals("Sunrise Theme", text(info, R.id.title_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        ActivityController<Audio182506> shown = Robolectric.buildActivity(Audio182506.class).setup();
        loadOrExpand(Audio182506.class);

        rowMenu(shown.get(), 0, 6);
        Dialog info = trackInfo(shown.get());
        // The stream title joins the item title and the page's song title with a blank line. The
        // status lines show what TrackInfo.parse read: 12 current, 31 unique, 40 peak and 100
        // maximum listeners at 128 kbps.
        assertEquals("Mivorio Live\n\nMivorio Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (31 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        info.cancel();

        // The asset in the next row, looked up again after recreation.
        String description = adapter(shown.get()).getItem(1).description;
        info = trackInfo(recreateDuringLookup(shown, 1));
        // The expected text is read from the adapter, so the check holds whatever row 1's
        // description is.
        assertEquals(description, text(info, R.id.description_text));
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheRowMenu() {
        Audio182506 screen = open(Audio182506.class);
        ShadowActivity shadow = shadowOf(screen);
        tap(screen, 3);
        // Sharing from the options menu sends the playing track, with its URL after the title.
        choose(screen, R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to meadow.ogg " + BASE + "meadow.ogg", share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(screen, 1, 4);
        // Sharing the asset from its row menu sends only the title, with no URL.
        assertEquals("Listening to Sunrise", shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is mounted and writing settings is refused through app ops, so the
        // screen must first send the user to the settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio182506 screen = open(Audio182506.class);

        rowMenu(screen, 1, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows writing settings and comes back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives as canceled; the screen still moves on to the storage request, now
        // that app ops allow writing settings.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 1 is passed back unchanged to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Only after both grants is SetRingtoneService started, with the asset item and the
        // default TYPE_RINGTONE.
        Intent set = started(SetRingtoneService.class.getName());
        assertEquals("sunrise.ogg", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        for (Class<? extends Activity> type : Arrays.asList(Audio182504.class, Audio182506.class)) {
            // Each screen type gets a fresh service, so the second pass does not see the first
            // screen's playlist.
            newAudioService();
            Activity screen = open(type);
            MenuItem refresh = options(screen).findItem(R.id.refresh);
            // Playing row 2 first lets the test check that a refresh keeps the current index.
            tap(screen, 2);
            AudioItem before = audio.getPlaylist().get(2);

            choose(screen, R.id.refresh);
            // The refresh item shows an action view while EXPAND is pending and drops it once the
            // expansion is done.
            assertNotNull(refresh.getActionView());
            manage(type, "EXPAND");
            assertNull(refresh.getActionView());
            // Row 2 holds a new AudioItem with the same uri, which shows the list was replaced
            // rather than reused.
            assertNotSame(before, audio.getPlaylist().get(2));
            assertEquals(BASE + "harbour.ogg", audio.getPlaylist().get(2).uri);
            // The new list keeps the playing track, so Next goes on from it.
            assertEquals(2, audio.getPlaylist().getCurrentIndex());
            click(screen, R.id.next);
            toService(A + "NEXT");
            assertEquals(BASE + "meadow.ogg", audio.getCurrentItem().uri);
        }
    }

    @Test
    public void downloadAndPlayCachesTheFileThenPlaysTheCopy() {
        Audio182504 screen = open(Audio182504.class);
        // The stream row offers no entry 11, while harbour.ogg's row offers 11, 12 and 14, and
        // choosing 11 starts FileDownloader.
        assertFalse(rowMenu(screen, 4, 0).contains(11));
        assertTrue(rowMenu(screen, 2, 11).containsAll(Arrays.asList(11, 12, 14)));

        String url = BASE + "harbour.ogg";
        Intent download = started(FileDownloader.class.getName());
        assertEquals(url, download.getStringExtra(P + "extra.FROM_URI"));
        // cache.getFilePath(url) is where the download lands, so that path is the one playback
        // must use afterwards.
        media(cache.getFilePath(url));
        assertEquals(screen.getString(R.string.cache_state_downloading), cacheText(screen, 2));
        // The downloader is run by hand with the captured intent; idle then lets row 2's cache
        // state update.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        assertTrue(new File(cache.getFilePath(url)).length() > 0);
        assertEquals(screen.getString(R.string.cache_state_downloaded), cacheText(screen, 2));

        assertEquals(2, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentItem().uri);
        // The item keeps its URL, but the service plays the cached copy, so it is not streaming.
        assertFalse(audio.isStreaming());
        // Once the file is cached, the row menu offers a different set of entries: 16, 17 and 19.
        assertTrue(rowMenu(screen, 2, 0).containsAll(Arrays.asList(16, 17, 19)));
    }
}
