package com.mivorio.dev653868.app656727;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio182504 and Audio182506 screens used as a user would. AudioService and AudioCacheService
 * are real and bound through Robolectric; the test runs each intent a screen starts on its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private static final String P = "com.mivorio.dev653868.app656727.";
    private static final String BASE = "http://127.0.0.1:8632/";
    private static final String A = P + "audio.action.";
    private static final String PLAY = A + "PLAY";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try {
            server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class, File.class)
                    .invoke(null, 8632, new File("stubs/www"));
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        newAudioService();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String source : new String[]{asset("sunrise.ogg"), asset("daybreak.ogg"), BASE + "live/",
                BASE + "harbour.ogg", BASE + "meadow.ogg"}) {
            media(source);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A fresh AudioService, bound by the screens with the START action. */
    private void newAudioService() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(A + "START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
    }

    /** The player's data source key of an asset (it is opened by file descriptor). */
    private String asset(String name) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen; 504 has no saved list: its LOAD fails and EXPAND fetches the .m3u. */
    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        if (type == Audio182504.class) {
            manage("LOAD");
            manage("EXPAND");
        }
        return screen;
    }

    /** Runs the screen's next request with this action on a 504 playlist manager. */
    private void manage(String action) {
        Robolectric.buildService(Audio182504_PlaylistManager.class).create().get()
                .onHandleIntent(started(P + "Audio182504.PlaylistManager.action." + action));
        idle();
    }

    /** Pops the started services up to the one with this action or class. */
    private Intent started(String actionOrClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(actionOrClass, intent);
        } while (!actionOrClass.equals(intent.getAction())
                && !actionOrClass.equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the screen's next request with this action on AudioService. */
    private Intent toService(String action) {
        Intent intent = started(action);
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent tap(Activity screen, int position) {
        row(screen, position).performClick();
        return toService(PLAY);
    }

    private static String cacheText(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_cache)).getText().toString();
    }

    private static String[] titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter.getItem(i).title;
        }
        return titles;
    }

    /** The text shown in a screen's or a dialog's view. */
    private static String text(Object shown, int id) {
        View view = (shown instanceof Activity) ? ((Activity) shown).findViewById(id) : ((Dialog) shown).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static void choose(Activity screen, int id) {
        options(screen).performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses the row, picks the entry of this group if offered and returns the groups offered. */
    private static Set<Integer> rowMenu(Activity screen, int position, int group) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        Set<Integer> groups = new HashSet<>();
        int pick = -1;
        for (int i = 0; i < items.getCount(); i++) {
            int id = ((MenuItem) items.getItem(i)).getGroupId();
            pick = (id == group) ? i : pick;
            groups.add(id);
        }
        if (pick < 0) {
            menu.dismiss();
        } else {
            shadowOf(menu).clickOnItem(pick);
        }
        idle();
        return groups;
    }

    /** Waits for the lookup thread; the progress dialog (3) gives way to the track info dialog (2). */
    private static Dialog trackInfo(Activity screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        for (int n = 0; !Integer.valueOf(2).equals(shadow.getLastShownDialogId()); n++) {
            assertTrue("no track info", n < 1000);
            Thread.sleep(10);
            idle();
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        assertNull(shadow.getDialogById(3));
        return shadow.getDialogById(2);
    }

    @Test
    public void audio182504ExpandsItsPlaylistAndARowTapPlaysThatTrack() {
        Audio182504 screen = open(Audio182504.class);
        assertArrayEquals(new String[]{"Sunrise", "Daybreak", "harbour.ogg", "meadow.ogg", "Mivorio Live"},
                titles(screen));
        assertEquals(PlaylistStatus.SAVED, Audio182504_PlaylistManager.readStatus(app));

        assertEquals(1, tap(screen, 1).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals("Audio182504/playlist_656727_653868_182504", audio.getPlaylist().id);
        assertEquals("Daybreak", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio182506ShowsItsArraysAtOnceAndARowTapPlaysThatTrack() {
        Audio182506 screen = open(Audio182506.class);
        assertArrayEquals(new String[]{"Mivorio Live", "Sunrise", "Meadow"}, titles(screen));
        assertNull(options(screen).findItem(R.id.refresh));

        assertEquals(2, tap(screen, 2).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals("Meadow", text(screen, R.id.track_title));
    }

    @Test
    public void playerButtonsDriveTheService() {
        Audio182504 screen = open(Audio182504.class);
        tap(screen, 0);

        click(screen, R.id.pause);
        toService(A + "PAUSE");
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.play);
        assertEquals(0, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());

        click(screen, R.id.next);
        toService(A + "NEXT");
        assertEquals("Daybreak", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        toService(A + "PREVIOUS");
        assertEquals("Sunrise", text(screen, R.id.track_title));

        click(screen, R.id.stop);
        toService(A + "STOP");
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() {
        Audio182506 screen = open(Audio182506.class);
        tap(screen, 1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(screen, R.id.time_total));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(screen, R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndSurviveARestart() {
        ActivityController<Audio182506> first = Robolectric.buildActivity(Audio182506.class).setup();
        Audio182506 screen = first.get();
        tap(screen, 1);
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist list = audio.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The shuffled order starts at the current track and plays every other one once.
        Set<String> heard = new HashSet<>(Arrays.asList(audio.getCurrentItem().title));
        for (int i = 0; i < 2; i++) {
            click(screen, R.id.next);
            toService(A + "NEXT");
            heard.add(audio.getCurrentItem().title);
        }
        assertEquals(new HashSet<>(Arrays.asList(titles(screen))), heard);

        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        choose(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        click(screen, R.id.stop);
        toService(A + "STOP");
        first.pause().stop().destroy();

        // The stopped service has ended; a new one serves the new screen.
        newAudioService();
        Audio182506 again = open(Audio182506.class);
        assertNotSame(list, audio.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(options(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Sunrise Theme", "Mornings", "Mivorio Band", "2019"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(asset("sunrise.ogg"), keys[i], tags[i]);
        }
        Audio182504 screen = open(Audio182504.class);

        rowMenu(screen, 0, 6);
        Dialog info = trackInfo(screen);
        assertEquals("Sunrise Theme", text(info, R.id.title_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("Mivorio Band", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A calm start", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        Audio182506 screen = open(Audio182506.class);

        rowMenu(screen, 0, 6);
        Dialog info = trackInfo(screen);
        assertEquals("Mivorio Live\n\nMivorio Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (31 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndTheRowMenu() {
        Audio182506 screen = open(Audio182506.class);
        ShadowActivity shadow = shadowOf(screen);
        tap(screen, 2);
        choose(screen, R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Meadow " + BASE + "meadow.ogg", share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(screen, 1, 4);
        assertEquals("Listening to Sunrise", shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenStartsSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = started(SetRingtoneService.class.getName());
        assertEquals("sunrise.ogg", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /** Whether the user lets the app write system settings (Settings.System.canWrite). */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio182504 screen = open(Audio182504.class);
        MenuItem refresh = options(screen).findItem(R.id.refresh);
        AudioItem before = audio.getPlaylist().get(2);

        choose(screen, R.id.refresh);
        assertNotNull(refresh.getActionView());
        manage("EXPAND");
        assertNull(refresh.getActionView());
        assertNotSame(before, audio.getPlaylist().get(2));
    }

    @Test
    public void downloadAndPlayCachesTheFileThenPlaysTheCopy() {
        Audio182504 screen = open(Audio182504.class);
        assertFalse(rowMenu(screen, 4, 0).contains(11));
        assertTrue(rowMenu(screen, 2, 11).containsAll(Arrays.asList(11, 12, 14)));

        String url = BASE + "harbour.ogg";
        Intent download = started(FileDownloader.class.getName());
        assertEquals(url, download.getStringExtra(P + "extra.FROM_URI"));
        media(cache.getFilePath(url));
        assertEquals(screen.getString(R.string.cache_state_downloading), cacheText(screen, 2));
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        assertTrue(new File(cache.getFilePath(url)).length() > 0);
        assertEquals(screen.getString(R.string.cache_state_downloaded), cacheText(screen, 2));

        assertEquals(2, toService(PLAY).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals(url, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertTrue(rowMenu(screen, 2, 0).containsAll(Arrays.asList(16, 17, 19)));
    }
}
