/*
 * Plays one playlist through a bound AudioService, while a bound AudioCacheService keeps each
 * track's download and play marks. Taps and context-menu choices become service intents or direct
 * service calls. The service, the cache service and the playlist manager answer with broadcasts,
 * and three receivers turn those into view updates. Track info takes two steps: dialog 3 shows
 * progress while a lookup task runs, then its callback fills the track fields and opens dialog 2.
 * Setting a sound passes a WRITE_SETTINGS check and then a storage check, and carries the choice
 * across the asynchronous answers in pendingPermissionCode and pendingTrackIndex.
 */
package com.mivorio.dev653868.app656727;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio list screen: shows one playlist, drives AudioService through intents, and lets a track be
 * set as a ringtone, notification or alarm sound, shared or cached. Its playlist holds a remote
 * .m3u, so it is expanded, loaded and saved through Audio182507_PlaylistManager.
 */
public class Audio182507 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Holds the track rows. Its adapter is a PlaylistAdapter that refreshPlaylistView creates once
     * and afterwards only hands new lists.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so the current track can be scrolled into view and saveListState can read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null when the menu has none. The spinner is shown
     * by swapping an action view into this item.
     */
    private MenuItem refreshItem;
    /**
     * Saved as StartProgressWhenActionReady, so a spinner that was asked for before the menu
     * existed still appears after recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. onCreate sets it from
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Saved across recreation; decides whether the track info dialog content is filled in.
     */
    boolean showingTrackInfo;

    /**
     * Static, so one helper serves every instance. It is only asked whether the material theme is
     * active.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate reads ThemeDefaults.getCategoryId. It then selects the screen title
     * used as the fallback share text.
     */
    private int categoryId = -1;
    /**
     * The activity's own list. Manager results replace it wholesale, and onServiceConnected swaps
     * in the service's instance when both are the same list. Code must not assume the reference
     * stays the same for the life of the screen.
     */
    private Playlist playlist;
    /**
     * Null until audioConnection connects and again after onDestroy. Binding is asynchronous, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop. While it is null, download and
     * delete requests are sent as intents that start AudioCacheService instead of as direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null. playlistManagerReceiver follows the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The reconciliation task started on each cache LOADED broadcast. onStop cancels it so it
     * stops walking the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created once with the activity and registered on every start. The two receivers above are
     * instead created anew on each start.
     */
    private final AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    /**
     * These views are found by id on first use and then cached. onStop also sets seekBar and
     * titleView back to null, so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Root of dialog 2's content, inflated in onCreateDialog(2). onPrepareDialog(2) fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text. It is saved while dialog 2 is up and reset to 0 whenever a
     * new track's info is shown.
     */
    int trackScrollY;
    /**
     * The texts behind dialog 2. The lookup callbacks and setTrackInfoText write them,
     * onPrepareDialog(2) reads them, and all of them are saved across recreation. A null or empty
     * value hides its section, except the title, which falls back to track_has_no_title.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info dialog 3 is fetching. The context menu sets it. It is cleared when the
     * result is shown, when the lookup is cancelled, when the asset cannot be opened, or when the
     * screen is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that dialog 3's cancel listener and onDestroy can stop it.
     * showTrackInfo and resetTrackState drop it once the lookup has ended.
     */
    InfoTask trackInfoTask;
    /**
     * Volatile because the stream lookup callback (Audio182507_StreamInfoCallback) writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that must be expanded through
     * Audio182507_PlaylistManager. It decides whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. While it is false,
     * playTrack binds again using its play intent.
     */
    private boolean serviceBound;
    private boolean bindRequested = false;
    /**
     * -1 means no sound-setting request is pending; pendingTrackIndex uses the same marker.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The visibility the blink runnable applies on its next tick. It is flipped after every tick.
     */
    private boolean titleBlinkVisible = false;
    private Toast toast = null;
    /**
     * Starting tint for the control icons and texts. applyToolbarColors replaces it with a colour
     * from the toolbar theme or the swatch.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * Created on the main thread along with the activity, so runnables posted to it run there. It
     * moves dialog changes out of onPrepareDialog and off lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The last text written to the track title view, saved as StatusText. The Stopped and
     * now-playing handlers compare it with no_track.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        // The name this screen reports to the superclass for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named in a string array resource, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only while the material theme is active.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the startActivityForResult call in requestSettingsPermission.
        // The write-settings screen gives no usable result code, so canWrite is checked again.
        // When it is granted, the stored action goes on to the storage-permission stage; otherwise
        // the pending action is dropped.
        if (requestCode == 50) {
            if (hasSettingsPermission()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Click handler for registered views.
     *
     * @param view view that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored. Play, pause and stop each send an intent to the service's own
        // class, with an action the service instance names itself.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before every play, so it plays the list shown
                    // here rather than whatever list it last held.
                    audioService.setPlaylist(playlist);
                    // retryCount is reset to 0 wherever the service is handed this playlist for a
                    // user action.
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, track index 0 is sent.
                    serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE 0 is the same value onStart puts in its bind intent.
                    serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing. Unlike prev and next,
                    // they do not check that it is this list.
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // The service moves tracks only when it is playing this playlist. Otherwise only
                // the local selection moves and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // The selection moved only locally, so every row is redrawn to move the
                        // highlight.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed to Playlist.next as the source of this user-initiated
                        // step.
                        playlist.next(Playlist.TriggerSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toast names the new state. Menu choices pass null instead and show no
                    // toast.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Returns true when a track group was handled, and the superclass result otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        // Context items carry the playlist position as their item id and the action as their group
        // id (see onCreateTrackContextMenu). An id of -1 is not a track, so it goes straight to
        // the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        // If no item is found for the position, nothing happens and no dialog
                        // opens.
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // Remembered for onPrepareDialog(3), which starts the lookup, and
                            // saved as "GettingTrackInfo" so a lookup cut off by recreation runs
                            // again.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 set the track as the ringtone, notification sound or alarm sound.
                // Each needs WRITE_SETTINGS first and storage permission second. The group number
                // is carried along and later reused as the permission request code.
                case 1: {
                    if (hasSettingsPermission()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    break;
                }
                case 2: {
                    if (hasSettingsPermission()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    break;
                }
                case 3: {
                    if (hasSettingsPermission()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    break;
                }
                case 4: {
                    // shareIntent stays null when the list or the item is missing, so only the
                    // error toast is shown.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeDefaults.getTitle(this, categoryId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        // Downloads apply only to downloadable, non-stream items. If the cache
                        // service is not bound, it is started with a DOWNLOAD intent; otherwise it
                        // is called directly.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev653868.app656727.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI",
                                        audioItem.uri);
                                // AUTOPLAY is true here and false in group 12; that is the only
                                // difference between the two.
                                serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            } else {
                                // The third argument carries the same autoplay choice as the
                                // AUTOPLAY extra on the intent path.
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev653868.app656727.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                        }
                    }
                    break;
                }
                // Cancelling is done only through the bound service. Unlike download and delete,
                // it has no intent fallback.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack. It sends a play intent for the row
                // with the resume flag cleared, so a resume restarts the row through the same path
                // as a play.
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    playTrack(position);
                    break;
                }
                // Acts only when the chosen row is the service's current track in this playlist.
                case 16: {
                    boolean isCurrentTrack = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSame(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        }

                        if (isCurrentTrack) {
                            // retryCount and the resume flag are reset before the pause is sent,
                            // as with the other commands this screen sends for a user choice.
                            audioService.retryCount = 0;
                            audioService.setResumeFlag(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    boolean isCurrentTrack = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSame(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(position);
                        }

                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumeFlag(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    boolean shouldRefresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        // Restarting the current track seeks to 0 and resets its cached progress.
                        // For any other row only the cached progress is reset, and only when the
                        // cache service is bound.
                        boolean shouldRestart = playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (shouldRestart) {
                            audioService.retryCount = 0;
                            audioService.setResumeFlag(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            shouldRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            shouldRefresh = true;
                        }
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // With no bound cache service, deletion is done by starting the
                            // service with a DELETE intent.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev653868.app656727.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio182507_activity_title);

        // NO_ID keeps the inflated root's own id, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View content = musicControls.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (content == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later. The
        // other buttons are only wired up here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. The next line and most later uses do not check
        // recyclerView for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not force it
        // to relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this lookup always runs for a new instance.
        if (categoryId == -1) {
            categoryId = ThemeDefaults.getCategoryId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the pending item lets dialog 3, re-shown after recreation, start its
            // lookup again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is written back at once. A null one leaves the view as the layout set
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // This restored value is overwritten below whenever the playlist manager is not
            // already loading.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the playlist manager is already loading, no second load is started. Its result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio182507_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio182507_track_types,
                    R.array.Audio182507_track_files);
            // An expandable list comes from the saved JSON through the manager, so the menu keeps
            // its refresh entry.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours is passed as MAX_AGE_MILLISECS. When the info dialog is open or a
                // lookup is pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && (pendingTrackInfoItem == null) ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that cannot expand is built at once from the resource arrays, with no
                // service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds with the same path, load mode and owner, so both routes
                // describe the same list.
                builder.path =
                        "Audio182507/playlist_656727_653868_182507";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio182507_track_files,
                        R.array.Audio182507_track_titles,
                        R.array.Audio182507_track_descriptions,
                        R.array.Audio182507_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from preferences rather than from the resources, so the user's
                // last choice survives a rebuild.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshPlaylistView then creates the adapter on this list and scrolls back to
                // the saved row.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags were already restored from the bundle above, so they are
            // only worked out on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio182507_track_types,
                        R.array.Audio182507_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows the spinner. Before the menu exists,
            // showRefreshProgress only defers it.
            if (Audio182507_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control music playback while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed in contentAdLayout, which must be a LinearLayout for this cast to hold.
        AdsHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the accent from the toolbar theme. onToolbarSwatchReady calls this again with a
        // real colour when one is found.
        applyToolbarColors(-1);
    }

    /**
     * A running info lookup is cancelled with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // audioService is cleared only here. onStop unbinds but keeps the reference.
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            // Share is forced onto the toolbar with its icon, whatever the menu resource declares.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        // Without a refresh action, refreshItem stays null, so the progress calls only change
        // progressPending.
        if (needRefreshAction) {
            // refreshItem is looked up each time the menu is created, so a rebuilt menu gets a
            // fresh reference.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass is given the inflater, the menu and false, and its result is returned.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each id's dialog is built once and reused until removeDialog drops it, and onPrepareDialog
     * runs before every showing. Dialog 3 is removed after each lookup, so the next lookup starts
     * with a new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both closing paths clear showingTrackInfo, so recreation does not reopen the dialog.
            case 2: {
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept in trackInfoView so it can be filled later.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress, only its end.
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a lookup is running; the dialog is removed so
                        // it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Invoked by the framework whenever activity options are selected.
     *
     * @param item menu item that was selected
     * @return <b>true</b> if the item was handled by this method, <b>false</b> otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // A current index of -1 means no track is selected, which brings the
                // no_current_track toast.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1) && (layoutManager != null)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // The repeat choices in the menu need a list. Without one, result is false and the
            // superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle choices in the menu show no toast. result is left false, so the
                // superclass also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            // The list position is saved first so refreshPlaylistView can restore it after the
            // expanded list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                break;
            }
            // The service's now-playing text and shareable uri come first. Failing that, the
            // activity's current track is used, and failing that, the screen title.
            case R.id.share: {
                String shareText = "";
                // isPrepared guards the service's texts, so an idle service adds nothing to the
                // share text.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            // For example, now-playing text X with a shareable uri gives the
                            // listening_to text for X, then a space, then the uri.
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no prepared service, the list's current track is labelled by
                    // buildTrackLabel instead.
                    shareText = buildTrackLabel(playlist.getCurrent());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeDefaults.getTitle(this, categoryId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        if (!result) {
            // Every item not handled above, and every item that left result false, goes on to the
            // superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row is saved on each pause, so refreshPlaylistView can scroll
        // back to it.
        saveListState();
    }

    /**
     * For id 2 it copies the track fields into dialog 2's views. For id 3 it starts the lookup
     * that ends either in dialog 2 or in an error toast. Every showDialog(3) passes through here,
     * so each showing starts a fresh lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // updateTrackViews comes here with no dialog.
        if (dialog != null) {
            super.onPrepareDialog(id, dialog);
        }
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, so a dialog 2 prepared without it
            // keeps whatever it already held.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is shown as track_has_no_title rather than hidden.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text together, or hides all
                // three; an empty string counts as absent. The album, year, status and description
                // sections below follow the same pattern.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog content has been
                            // laid out. Before layout the ScrollView has no content height to
                            // scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackScrollY is read when the post runs, not when it is
                                    // queued.
                                    scrollView.scrollTo(0, trackScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Streams go to StreamInfoTask with Audio182507_StreamInfoCallback. Other items go
                // to an InfoTask whose result reaches Audio182507_MetadataCallback.
                if (item.type.isStream()) {
                    // lastBadHtml holds the last status page that Audio182507_StreamInfoCallback could not use. A
                    // stream whose uri equals it skips the network fetch and shows only its own
                    // title and description; any other stream is fetched again.
                    if (hasNewHtml(item.uri)) {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio182507_StreamInfoCallback(this, item));
                        // Stored so that dialog 3's cancel listener and onDestroy can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // TrackInfo.empty() makes setTrackInfoText show only the item's own title,
                        // with no status lines.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Audio182507_MetadataCallback takes the tags on the main thread and opens dialog 2.
                    InfoTask.Callback callback = InfoTask.metadataCallback(new Audio182507_MetadataCallback(this, item));
                    // Bundled assets are read through an AssetFileDescriptor. Other uris go to
                    // TrackInfoStreamTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // The asset folder is prefixed when set. For example, folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the
                            // uri as it is.
                            String assetFolder = (playlist != null) ? playlist.assetFolder : null;
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The catch below then shows the item's own title and
                            // description.
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Posted, because dialog 3 is still being prepared here.
                            handler.post(new Audio182507_ItemInfoRunnable(this, item));
                        }
                    } else {
                        TrackInfoStreamTask streamTask = new TrackInfoStreamTask(callback);
                        // Stored for cancellation in the same way as the other two tasks.
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item, for example after recreation cleared it, so the progress dialog
                // is taken down and the user told.
                handler.post(new Audio182507_InfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes, not the menu's own state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    // An unknown repeat mode falls back to checking off.
                    case OFF:
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group code that handleStoragePermission passed in (1 ringtone,
     * 2 notification, 3 alarm). The track comes from pendingTrackIndex, not from the result
     * arrays. Both pending fields are cleared on every path, so a later result cannot act on a
     * stale track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean granted = ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
        switch (requestCode) {
            case 1: {
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than 1 to 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An EXPANDED status expands again from
        // resources; a SAVED status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            // The ads helper hears of the restart only for expandable lists, since the whole block
            // is skipped otherwise.
            AdsHelper.onActivityRestart();
            PlaylistStatus status = Audio182507_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending. onCreate then reads null for the missing key.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up; otherwise no offset is saved
        // and restore defaults to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBound turns true only in onServiceConnected, so bindRequested keeps a second
        // bindService from being issued while the first is pending. onStop resets both.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 travel in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev653868.app656727.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for each start and unbound in onStop; a DOWNLOADED or
        // ALREADY_IN_CACHE broadcast with AUTOPLAY plays its track.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev653868.app656727.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.LOADED");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on every start, to match the unconditional unregister in onStop.
        registerReceiver(audioCacheServiceReceiver, cacheFilter);
        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so at most one registration is live.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio182507_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio182507_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio182507_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio182507_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is already connected, this refreshes the bar now. Otherwise
        // onServiceConnected does it later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio182507_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // bindRequested covers a bind that was issued but has not connected yet, and that bind
            // is undone too.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache bind is made on every start, so it is always undone here. With
        // audioCacheService null, later requests fall back to intents.
        unbindService(cacheConnection);
        audioCacheService = null;
        unregisterReceiver(audioCacheServiceReceiver);
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing titleView makes updateSeekBar write the now-playing title again on the next
        // start. Clearing seekBar stops progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;
        // Only the spinner is hidden here; nothing stops the manager's work.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionButtonColor) {
        // -1 means no toolbar colour was found, and the controls keep their background.
        if (toolbarColor != -1) {
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The icon colours are recomputed for every swatch, and -1 again means the theme colour.
        applyToolbarColors(actionButtonColor);
    }

    /**
     * Empty, with no super call, so the superclass does nothing here for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing list gets no entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Item id = position, so onContextItemSelected can find the track again; group 6
                // opens track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, but no info, cache or player
                // entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony. hasTelephony counts a
            // missing TelephonyManager as having it.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Cache and player entries (groups 11-19), offered as the track's cache record and
            // the player's state allow.
            if (audioItem != null) {
                // current is true only when the service is on this same list and this row is its
                // current index.
                boolean current = (audioService != null) && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                boolean cached = (audioCacheService != null) && audioCacheService.isCached(audioItem.uri);
                // A null cache service counts as not cached, so the download entries are offered.
                if (!cached && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if ((audioCacheService != null)
                        && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Exactly one of pause, resume or play is added. Play covers every row that is not
                // the current track while it plays or is paused.
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                // Delete needs a cached record, which in turn needs the bound cache service.
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * One receiver for all four cache broadcasts. Every one of them redraws the rows, LOADED also
     * starts a reconciliation, and any that carries AUTOPLAY may start playback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the screen's cache map is loaded, its records are reconciled with playback.
            if ("com.mivorio.dev653868.app656727.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheSyncTask = new CacheSyncTask();
                // The activity is set before execute because doInBackground reads its fields.
                cacheSyncTask.activity = Audio182507.this;
                cacheSyncTask.execute();
            }
            // Rows show each track's cache state, so they are redrawn as it changes.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).cacheStore = audioCacheService;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // An AUTOPLAY broadcast plays the row whose uri matches FROM_URI. A negative index
            // means no match, and nothing plays.
            if (intent.getBooleanExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY", false) && (playlist != null)) {
                int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FROM_URI"));
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Turns player broadcasts into updates of the control bar: title, play and pause buttons, seek
     * bar, time text and blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored completely.
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.STATE");
                    // STATE must carry an AudioService.PlayerState name; valueOf throws on null or
                    // on an unknown name.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar re-reads the duration and position and restarts the
                        // one-second progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        // Paused makes the current-time view blink until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        case Stopped:
                            resetProgressViews();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // On stop the title is cleared unless it already shows the "no track"
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the rows so their per-track indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev653868.app656727.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position goes to the bar and, formatted, to the current time
                        // text.
                        int position = intent.getIntExtra("com.mivorio.dev653868.app656727.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev653868.app656727.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.NOW_PLAYING_TEXT");
                    // Empty text shows "no track". While stopped, other text is blanked unless the
                    // title already reads "no track".
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev653868.app656727.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the activity list, a
     * failed load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio182507_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // This is decided before playlist is replaced, so isSame compares the service with
                // the old list. The service takes the new list only if it had none or was playing
                // the old one.
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSame(playlist));
                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getLoadedPlaylist reads the manager's static slot, which expandPlaylist and
                // savePlaylist also write.
                Playlist loadedPlaylist = Audio182507_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the view refresh, so the new list already carries
                    // the service's current index and player state.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved again at once. An expanded list was instead requested
                    // with EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingOurPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if (Audio182507_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if (Audio182507_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio182507_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no list was delivered.
                hideRefreshProgress();
            } else if (Audio182507_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // A null STATUS extra is ignored.
                String statusName = intent.getStringExtra(Audio182507_PlaylistManager.EXTRA_STATUS);
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws on anything
                    // else. Only ERROR_EXPANDING affects this screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cached-file and play-state marks against the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(). It is a plain field, so the task holds on to the activity
         * until it finishes.
         */
        Audio182507 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Runs off the main thread and reads the activity's fields directly. A true result
            // tells onPostExecute to redraw the list. The loop stops early once the task is
            // cancelled.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both checks are made once per run, not once per item.
                boolean allowDownload = NetworkUtils.isDownloadAllowed();
                boolean storageReady = NetworkUtils.isStorageReady();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison target is AudioItem.none(),
                    // so no row of this playlist counts as the one playing.
                    AudioItem currentAudioItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean playingThis = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                // getItem is reached only after contains has confirmed that a
                                // record exists for the uri.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                boolean stillDownloaded = cacheItem.downloaded;
                                if (stillDownloaded) {
                                    // A downloaded mark is kept only while storage is ready and
                                    // the file exists. When storage is not ready, every mark is
                                    // cleared.
                                    stillDownloaded = storageReady && activity.isCachedFile(fromUri);
                                    if (!stillDownloaded) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are started only when downloads are allowed, and
                                // never for streams or items that cannot be downloaded.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        // Started with the same arguments as the download-only
                                        // menu choice, group 12.
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark left on a row that is not the
                                    // current track is reset to STOPPED.
                                    if (!playingOurPlaylist || !playingThis) {
                                        // For example, a row marked PLAYING is set to STOPPED when
                                        // the service's current item is some other row.
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingOurPlaylist && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only downloaded marks are checked; play states are
                    // left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                boolean stillDownloaded = cacheItem.downloaded;
                                if (stillDownloaded) {
                                    stillDownloaded = storageReady && activity.isCachedFile(fromUri);
                                    if (!stillDownloaded) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns a boxed boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, plus a shareable uri.
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". Without a title
     * only the uri is used. The result is always wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String audioLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                audioLabel = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    // For example, artist B and year 2001 with no album give Song (B, 2001).
                    audioLabel += " (";
                    if (hasAlbum) {
                        audioLabel += album;
                        if (hasArtist) {
                            audioLabel += ", " + artist;
                        }
                        if (hasYear) {
                            audioLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioLabel += artist;
                        if (hasYear) {
                            audioLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        audioLabel += year;
                    }
                    audioLabel += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (audioLabel.length() > 0) {
                        audioLabel += " ";
                    }
                    // For example, title Song with shareable uri U and no other parts gives Song
                    // U.
                    audioLabel += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    audioLabel = uri;
                }
            }
        }
        return getString(R.string.listening_to, audioLabel);
    }

    /**
     * Second stage of setting a sound; the WRITE_SETTINGS check has already passed. The code and
     * position are stored before any request because the answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. Both fields go back to -1 as soon
     * as the sound is set directly.
     */
    private void handleStoragePermission(int code, int position) {
        pendingPermissionCode = code;
        pendingTrackIndex = position;
        // With storage permission already granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (code) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        } else {
            // If the user has refused before, an explanation dialog comes first. Otherwise the
            // system prompt appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionCode still holds the code stored on
                                        // entry, so the request code again names the sound type.
                                        ActivityCompat.requestPermissions(Audio182507.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // code serves as the request code, so onRequestPermissionsResult can pick the
                // sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
    }

    /**
     * Starts the manager's LOAD for Audio182507_playlist.json, with maxAge as its age limit. The
     * answer arrives through PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                Audio182507_PlaylistManager.ACTION_LOAD,
                null,
                this,
                Audio182507_PlaylistManager.class);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_FILENAME,
                "Audio182507_playlist.json");
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(serviceIntent);
    }

    /**
     * Fills the dialog 2 fields for a stream from the item and its TrackInfo.
     */
    private void setTrackInfoText(AudioItem audioItem, TrackInfo trackInfo) {
        // With no stream info, only the item title is shown and the status block stays empty.
        if ((trackInfo == null) || (trackInfo == TrackInfo.empty())) {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        } else {
            // A song title is put below the station title after a blank line. For example, "Radio"
            // and "Song" give "Radio", an empty line, then "Song".
            String lineSep = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + lineSep + lineSep +
                        trackInfo.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }
            // A non-zero streamStatus counts as online. Each following figure goes on its own
            // line.
            trackShoutcast =
                    (trackInfo.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineSep +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                    trackInfo.listenerCapacity) + lineSep +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        // The artist, album and year lines are always cleared on this path, so their headings are
        // hidden in onPrepareDialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * May be called from a lookup callback. The task and the pending item are dropped at once, and
     * the dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(audioItem, trackInfo);
                    // A new track's info always starts at the top.
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The tag lookup is over: nothing is left pending, and the info text starts at its top.
     */
    void resetTrackState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackScrollY = 0;
    }

    /**
     * Refills the track info dialog views from the fields, as onPrepareDialog(2) does.
     */
    void updateTrackViews() {
        onPrepareDialog(2, null);
    }

    /**
     * Activity and service playlists both take the mode. If the service list already has the
     * activity list's freshly shuffled order, it is not shuffled again. The mode is stored under
     * "PLAYLIST_MODE", which getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before it returns, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever drawable is already set.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the activity list and "REPEAT_MODE", which getRepeatMode
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with its own icon. ALL_TRACKS differs from OFF only
                // by its tint.
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showPermissionDialog(String permissionDescription,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Positive and negative share one listener, which tells them apart by its which argument.
        // Back or a touch outside goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionDescription)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when active and this playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playerActive = active && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound or the uri is null or empty.
     */
    private boolean isCachedFile(String fromUri) {
        boolean isCached = false;
        if ((audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // The path comes from the cache service, and only the file's existence is checked.
            File cacheFile = new File(audioCacheService.getFilePath(fromUri));
            isCached = cacheFile.exists();
        }
        return isCached;
    }

    /**
     * False for a null uri and for the stream that last failed.
     */
    private boolean hasNewHtml(String fromUri) {
        return (fromUri != null) && !fromUri.equals(lastBadHtml);
    }

    private boolean hasSettingsPermission() {
        boolean hasPermission = true;
        // WRITE_SETTINGS is a runtime grant only from API 23 (M). Below that the permission is
        // taken as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private void requestSettingsPermission(int code, int position) {
        // Stored first because the answer arrives later, in onActivityResult with code 50.
        pendingPermissionCode = code;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings screen for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app656727"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * If the service is on some other list, it is left alone. If it already matches the activity
     * list, its index is kept. Otherwise the service's current item is located in the new list,
     * first by identity and then by uri, and that index is applied. The new list then takes the
     * service's player state and is handed to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only while it still points at the item the
                    // service reports as current.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service's current item is row 4 of the new list,
                            // index becomes 4. An item found only by its uri uses the row that uri
                            // is on.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the item cannot be found, -1 fails the index check and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list, and the service then takes newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing messages.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour, so the accent comes from the toolbar theme. The inactive colour
     * is derived from the accent. Shuffle and repeat start inactive until their indicators are
     * refreshed.
     */
    private void applyToolbarColors(int actionButtonColor) {
        if (actionButtonColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means there is no toolbar theme, and accentColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = actionButtonColor;
        }

        // Without a toolbar theme, the inactive colour equals the accent.
        inactiveIconColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat get the inactive tint here. updateModeIndicators later gives them
            // the tint for their mode.
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Needs mounted external storage and a valid position. Streams are refused. Item, asset folder
     * and sound type go to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null, which shows
                // could_not_get_selected_item.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.get(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds can be set on
                        // any device.
                        boolean canSet = hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE);
                        if (canSet) {
                            Intent serviceIntent = new Intent(Audio182507.this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            // The asset folder goes along because uris of bundled files are
                            // relative to it, as onPrepareDialog(3) shows.
                            serviceIntent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);
                            serviceIntent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The current index is set on the activity list, but the item is read through the adapter.
     * Nothing plays unless the adapter has the item and the service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service check, so the selection moves even when nothing
            // plays.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The cast assumes the adapter is the PlaylistAdapter set in refreshPlaylistView.
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position)
                : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeFlag(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // Unlike onClick, no PLAYER_TYPE extra is sent here.
            serviceIntent.putExtra("com.mivorio.dev653868.app656727.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Cleared so the next updateSeekBar writes the new track's title.
            titleView = null;
            // Binding with the play intent makes the connection callback refresh the controls once
            // the service is up.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types reach here; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * A fresh playlist built from the builder goes into the manager's current slot before EXPAND
     * starts. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                Audio182507_PlaylistManager.ACTION_EXPAND,
                null,
                getApplicationContext(),
                Audio182507_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path =
                "Audio182507/playlist_656727_653868_182507";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio182507_PlaylistManager.setLoadedPlaylist(builder.build());
        // Resource ids are sent rather than the arrays, and the manager reads them itself.
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audio182507_track_files);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audio182507_track_titles);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio182507_track_descriptions);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio182507_track_types);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_FILENAME,
                "Audio182507_playlist.json");
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * statusText keeps the title for saving and restoring instance state.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * The adapter is created once and afterwards only given the new list. The scroll position
     * saved by saveListState under "listIndex" is restored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity serves as the context and as both row listeners. The row layout
                // belongs to this screen alone.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio182507);
                // cacheStore may still be null here. The cache receiver sets it again on every
                // broadcast.
                adapter.cacheStore = audioCacheService;
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            // The stored name defaults to OFF when absent. A stored name that is not a RepeatMode
            // makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when the preferences object is null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            // The stored name defaults to SEQUENTIAL when absent. A stored name that is not a
            // ShuffleMode makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only when the preferences object is null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * -1 (no row fully visible, for example an empty list) is stored as 0. The player state and
     * current track are saved alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // This first fully visible row is what refreshPlaylistView later scrolls to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            isPlaying = (playlist != null) &&
                    playlist.isSame(audioService.getPlaylist());
        }
        return isPlaying;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager returns true; only an explicit PHONE_TYPE_NONE counts as no
        // telephony.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the options menu exists, progressPending defers the spinner; onCreateOptionsMenu
     * shows it once the refresh item is found.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed is cancelled
     * too.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this playlist. A position or duration of -1 shows "0:00". Progress updates are scheduled
     * only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null only after onStop or playTrack, so the service's title is
                    // written once after either.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                // The buttons follow the service's playing state at this moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used on Stopped: the bar goes to 0 and the time to 0:00, while the total time stays as it
     * was.
     */
    private void resetProgressViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The manager saves whatever sits in its current slot, so the slot is set just before the
     * service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                Audio182507_PlaylistManager.ACTION_SAVE,
                null,
                this,
                Audio182507_PlaylistManager.class);
        serviceIntent.putExtra(Audio182507_PlaylistManager.EXTRA_FILENAME,
                "Audio182507_playlist.json");
        Audio182507_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The blinker stops only once currentTimeView is known, and the view is left visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Connection to AudioService, also used by playTrack's own bind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's reference; later calls in this
            // activity use it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is found already paused starts the blink at once, as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) { // sync service playlist with activity playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service playlist has tracks. If it is this same list, the activity adopts
                // the service's instance so both share one state; a different list is left
                // untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) { // if service playlist has tracks...
                    if (playlist.isSame(servicePlaylist)) { // compare service with activity
                        playlist = servicePlaylist; // if same playlist, set activity to service
                        audioService.retryCount = 0;
                        audioService.setResumeFlag(false);

                        // The adapter moves to the service's instance, so the rows reflect the
                        // state the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);
                }
            }

            // The indicators are redrawn last, so they show the stored modes after any swap of
            // lists.
            updateModeIndicators();
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheService.switchCache("Audio182507_cache.dat");
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink
     * while paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms while playing and stops once playback stops or seekBar is
     * cleared in onStop. A -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(
                                position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The chain ends once the service is not playing, and updateSeekBar starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
