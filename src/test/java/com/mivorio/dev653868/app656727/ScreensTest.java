/*
 * Drives the Audio182505 and Audio182507 screens through Robolectric as a user would. open()
 * starts a screen and runs its playlist manager until a list shows; taps, menus and buttons then
 * produce intents that the inherited helpers hand to the real AudioService, FileDownloader or a
 * fresh manager. Each test checks the screen's views and the service's state afterwards. Tests
 * looping over SCREENS call newAudioService first so the second screen does not inherit the first
 * one's player. The shown controller is shared state: open() ends the screen stored there, and a
 * test that ends one itself sets it to null.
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio182505 and Audio182507 screens used as a user would, one test per job. Where both
 * screens do a job, the test runs it on each in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ScreenTestSupport {
    /**
     * Order matters: tests indexing by s pair 0 with Audio182505 and 1 with Audio182507 in their
     * parallel arrays.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio182505.class, Audio182507.class);

    /**
     * Null before the first open and after a test destroys the screen itself.
     */
    private ActivityController<? extends Activity> shown;

    public ScreensTest() {
        // dusk.ogg is the first row's asset, so setUp registers media info for it.
        super("dusk.ogg");
    }

    /**
     * Ends the screen opened before, then starts this one. It loads its saved list, or with none
     * saved yet (its LOAD reports PLAYLIST_NOT_LOADED) expands the remote .m3u.
     */
    private Activity open(Class<? extends Activity> type) {
        if (shown != null) {
            // Taking the earlier screen through pause, stop and destroy runs its full teardown
            // before another is opened.
            shown.pause().stop().destroy();
        }
        // Draining the queue ensures started() only finds intents the new screen sends, never a
        // leftover request of the old one.
        while (shadowOf(app).getNextStartedService() != null) {
            // Requests of the screen before are dropped.
        }
        // setup() takes the activity to resumed, where it binds the services and sends LOAD; idle
        // then delivers posted work before loadOrExpand pops that LOAD.
        shown = Robolectric.buildActivity(type).setup();
        idle();
        loadOrExpand(type);
        return shown.get();
    }

    @Test
    public void audio182505ExpandsItsPlaylistThroughItsManagerSavesItAndASecondOpenLoadsIt() {
        Activity screen = open(Audio182505.class);
        assertEquals(app.getString(R.string.Audio182505_activity_title), screen.getTitle().toString());
        // Row 0 is the asset titled Dusk, the two remote files are titled by file name, and the
        // live stream comes last.
        String[] expanded = {"Dusk", "harbour.ogg", "meadow.ogg", "Mivorio Live"};
        assertArrayEquals(expanded, titles(screen));
        // After the first expand the manager reports SAVED; the second open below reports FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio182505_PlaylistManager.getStatus(app));

        // Row 3 is the live stream, so the service streams it. The playlist id joins the screen
        // name with its fixed playlist name.
        assertEquals(3, tap(screen, 3).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Audio182505/playlist_656727_653868_182505", audio.getPlaylist().id);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals("Mivorio Live", text(screen, R.id.track_title));
        assertEquals(3, goToCurrentTrack(screen));

        // The list file saved above now exists, so loadOrExpand runs only LOAD; the same titles
        // show the list came back from that file.
        Activity again = open(Audio182505.class);
        assertEquals(PlaylistStatus.FRESH, Audio182505_PlaylistManager.getStatus(app));
        assertArrayEquals(expanded, titles(again));
        assertEquals(2, tap(again, 2).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(BASE + "meadow.ogg", audio.getCurrentItem().uri);
    }

    @Test
    public void audio182507ExpandsItsPlaylistThroughItsManagerAndARowTapPlaysThatTrack() {
        Activity screen = open(Audio182507.class);
        assertArrayEquals(new String[]{"Daybreak", "harbour.ogg", "meadow.ogg"}, titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio182507_PlaylistManager.readStatus(app));

        assertEquals(1, tap(screen, 1).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio182507_PlaylistManager.getLoadedPlaylist(), audio.getPlaylist());
        assertEquals(BASE + "harbour.ogg", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals("harbour.ogg", text(screen, R.id.track_title));
        assertEquals(1, goToCurrentTrack(screen));

        // harbour.ogg ends while the screen is closed; opened again, the loaded list follows the service.
        shown.pause().stop().destroy();
        shown = null;
        // Six seconds outlast the 5000 ms registered for harbour.ogg, so the service moves on to
        // meadow.ogg at index 2 with no screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(BASE + "meadow.ogg", audio.getCurrentItem().uri);
        Activity again = open(Audio182507.class);
        // The reopened screen's list takes the service's current index, so "Go to the current
        // track" lands on row 2. The play button stays hidden because the service is still
        // playing.
        assertEquals(2, goToCurrentTrack(again));
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.GONE, again.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playerButtonsDriveTheServiceAndTheTitleFollows() {
        for (Class<? extends Activity> type : SCREENS) {
            // A fresh service per screen keeps the second screen from starting with the first
            // one's track and state.
            newAudioService();
            Activity screen = open(type);
            String[] titles = titles(screen);
            // Before any tap nothing plays, so the pause button is hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
            tap(screen, 0);
            assertEquals(titles[0], text(screen, R.id.track_title));
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

            click(screen, R.id.pause);
            // A button only sends an intent; the screen's state changes once toService has run it
            // on the service.
            toService(A + "PAUSE");
            assertTrue(audio.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            click(screen, R.id.play);
            // Play after pause sends PLAY with the current track's index, 0, so the same track
            // resumes.
            assertEquals(0, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
            assertTrue(audio.isPlaying());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

            click(screen, R.id.next);
            toService(A + "NEXT");
            assertEquals(titles[1], text(screen, R.id.track_title));
            click(screen, R.id.prev);
            toService(A + "PREVIOUS");
            assertEquals(titles[0], text(screen, R.id.track_title));

            click(screen, R.id.stop);
            toService(A + "STOP");
            assertTrue(audio.isStopped());
            // After stop the title view is emptied.
            assertEquals("", text(screen, R.id.track_title));
        }
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() {
        for (Class<? extends Activity> type : SCREENS) {
            newAudioService();
            Activity screen = open(type);
            tap(screen, 0);
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            // The maximum and the "0:05" total come from the 5000 ms registered in setUp, shown as
            // minutes and seconds.
            assertEquals(5000, seekBar.getMax());
            assertEquals("0:05", text(screen, R.id.time_total));

            // Advancing two seconds of looper time moves the player and the screen's periodic
            // update; dividing by 1000 tolerates progress below a whole second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals(2, seekBar.getProgress() / 1000);
            assertEquals("0:02", text(screen, R.id.time_current));

            // Calling the listener with fromUser true stands for a drag, which must seek the
            // service to 4000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
            idle();
            assertEquals(4000, audio.getCurrentPosition());
            assertEquals("0:04", text(screen, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuSurviveARestart() {
        for (Class<? extends Activity> type : SCREENS) {
            // The screens keep their modes in these preferences; clearing them makes each screen
            // start from the default modes.
            app.getSharedPreferences(P + "AudioActivity", 0).edit().clear().commit();
            newAudioService();
            Activity screen = open(type);
            tap(screen, 1);
            // The shuffle indicator switches the service's playlist to SHUFFLE and shows a toast;
            // the menu entries then switch it off and on.
            click(screen, R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            Playlist list = audio.getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
            choose(screen, R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
            choose(screen, R.id.shuffle_mode_on);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);

            click(screen, R.id.indicator_repeat);
            // One click on the repeat indicator moves to ONE_TRACK; the menu then picks
            // ALL_TRACKS.
            assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
            choose(screen, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
            click(screen, R.id.stop);
            toService(A + "STOP");

            // The stopped service has ended; a new one serves the new screen.
            newAudioService();
            Activity again = open(type);
            // The new service holds a new Playlist object, so the modes it shows, and the checked
            // menu entries, must come from what the screen stored.
            assertNotSame(list, audio.getPlaylist());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            assertTrue(options(again).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() throws Exception {
        // The screens' MetadataCallback classes keep the row's title; album, artist and year come from the tags.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (Class<? extends Activity> type : SCREENS) {
            for (int position = 0; position < 2; position++) {
                Activity screen = open(type);
                AudioItem item = adapter(screen).getItem(position);
                // One set of tags per row, e.g. the year is "2010" for row 0 and "2011" for row 1.
                String[] tags = {item.title + " album", item.title + " band", "201" + position};
                for (int i = 0; i < keys.length; i++) {
                    // Row 0 is an asset, so its tags are keyed by the "asset@" offset key; the
                    // remote row is keyed by its URL.
                    ShadowMediaMetadataRetriever.addMetadata(position == 0 ? asset(item.uri) : item.uri,
                            keys[i], tags[i]);
                }
                // Group 6 is the row menu's track info entry, which starts the lookup that
                // trackInfo waits for.
                rowMenu(screen, position, 6);
                Dialog info = trackInfo(screen);
                assertEquals(item.title, text(info, R.id.title_text));
                assertEquals(tags[0], text(info, R.id.album_text));
                assertEquals(tags[1], text(info, R.id.artist_text));
                assertEquals(tags[2], text(info, R.id.year_text));
                assertEquals(item.description, text(info, R.id.description_text));
                // Only the asset row also checks recreation mid-lookup; the first dialog is
                // cancelled so the later wait finds the new one.
                if (position == 0) {
                    info.cancel();
                    info = trackInfo(recreateDuringLookup(shown, 0));
                    assertEquals(tags[0], text(info, R.id.album_text));
                }
            }
        }
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        Activity screen = open(Audio182505.class);
        rowMenu(screen, 3, 6);
        Dialog info = trackInfo(screen);
        // The title joins the row's title with the stream's current title from its status page.
        // The other lines come from the same page as served by the local server.
        assertEquals("Mivorio Live\n\nMivorio Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (31 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheRowMenu() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String[] titles = titles(screen);
            ShadowActivity shadow = shadowOf(screen);
            tap(screen, 1);
            choose(screen, R.id.share);
            // The options menu's share sends ACTION_SEND with the current track's title and its
            // URI.
            Intent share = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to " + titles[1] + " " + BASE + "harbour.ogg",
                    share.getStringExtra(Intent.EXTRA_TEXT));

            rowMenu(screen, 0, 4);
            // Group 4 shares row 0, and its text holds the title only, with no URI.
            assertEquals("Listening to " + titles[0],
                    shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsSetRingtoneService() {
        // External storage is reported mounted, so the screen goes on to the permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] files = {"dusk.ogg", "daybreak.ogg"};
        for (int s = 0; s < 2; s++) {
            // Each round starts with writing settings refused and storage permission denied, so
            // both requests happen, in that order.
            writeSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = open(SCREENS.get(s));

            // Group 1 is the ringtone entry; its confirm dialog is a support AlertDialog, whose
            // positive button leads on to the settings screen.
            rowMenu(screen, 0, 1);
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The user allows writing settings and comes back.
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // The result code is RESULT_CANCELED, yet the screen goes on to the storage request,
            // so it re-checks whether writing settings is now allowed rather than reading the
            // result.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // Request code 1 is the code the test hands back to onRequestPermissionsResult below.
            assertEquals(1, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(1, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            // With both granted, the screen starts SetRingtoneService with row 0's item, whose URI
            // is the asset name, and the ringtone type.
            Intent set = started(SetRingtoneService.class.getName());
            assertEquals(files[s], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        for (Class<? extends Activity> type : SCREENS) {
            newAudioService();
            Activity screen = open(type);
            MenuItem refresh = options(screen).findItem(R.id.refresh);
            // The old item is kept so the check below can tell that refresh replaced it.
            AudioItem before = audio.getPlaylist().get(2);

            choose(screen, R.id.refresh);
            // While the expand is pending, the refresh item shows an action view, which is removed
            // once the manager has run EXPAND.
            assertNotNull(refresh.getActionView());
            manage(type, "EXPAND");
            assertNull(refresh.getActionView());
            // The item at index 2 is a new object with the same URI, so the list was rebuilt
            // rather than kept.
            assertNotSame(before, audio.getPlaylist().get(2));
            assertEquals(BASE + "meadow.ogg", audio.getPlaylist().get(2).uri);
        }
    }

    @Test
    public void downloadAndPlayCachesTheFileThenPlaysTheCopy() {
        // 505 caches harbour.ogg (row 1); 507 meadow.ogg (row 2). Neither offers it for row 3 / 0.
        String[] files = {"harbour.ogg", "meadow.ogg"};
        for (int s = 0; s < 2; s++) {
            newAudioService();
            Activity screen = open(SCREENS.get(s));
            // The file's row is s + 1: row 1 on Audio182505 and row 2 on Audio182507.
            int file = s + 1;
            // The live stream row of Audio182505 and the asset row of Audio182507 have no download
            // entry, group 11.
            assertFalse(rowMenu(screen, s == 0 ? 3 : 0, 0).contains(11));
            // Picking group 11 starts the download; a remote row not yet cached also offers groups
            // 12 and 14.
            assertTrue(rowMenu(screen, file, 11).containsAll(Arrays.asList(11, 12, 14)));

            String url = BASE + files[s];
            Intent download = started(FileDownloader.class.getName());
            assertEquals(url, download.getStringExtra(P + "extra.FROM_URI"));
            // Media info for the cache path lets the player prepare the local copy once it exists.
            media(cache.getFilePath(url));
            assertEquals(app.getString(R.string.cache_state_downloading), cacheText(screen, file));
            // The downloader is built with the intent and run on the test thread; it writes the
            // served file to the cache path the service reports.
            Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
            idle();
            assertTrue(new File(cache.getFilePath(url)).length() > 0);
            assertEquals(app.getString(R.string.cache_state_downloaded), cacheText(screen, file));

            // When the download ends the screen sends PLAY for that row. The current item keeps
            // its remote URI but is not streaming, because the copy plays.
            assertEquals(file, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
            assertTrue(audio.isPlaying());
            assertEquals(url, audio.getCurrentItem().uri);
            assertFalse(audio.isStreaming());
            // A cached row offers groups 16, 17 and 19.
            assertTrue(rowMenu(screen, file, 0).containsAll(Arrays.asList(16, 17, 19)));
            // Opened again, the screen finds the cache map loaded and its rows still show the copy.
            assertEquals(app.getString(R.string.cache_state_downloaded), cacheText(open(SCREENS.get(s)), file));
        }
    }
}
