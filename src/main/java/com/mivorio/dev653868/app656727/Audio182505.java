/*
 * Plays one playlist through AudioService and lists it in a RecyclerView, keeping the control bar,
 * the rows and a track info dialog in step with broadcasts from the service, the cache service and
 * the playlist manager. onStart binds both services and registers the receivers, and onStop undoes
 * this, so the service fields are only usable in between. A fixed playlist is built from resource
 * arrays in onCreate. An expandable one comes back from Audio182505_PlaylistManager through its
 * static slot. Shuffle and repeat modes live in a shared preferences file and are pushed to both
 * the local and the service playlist.
 */
package com.mivorio.dev653868.app656727;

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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * set as a ringtone, notification or alarm sound, shared or cached.
 */
public class Audio182505 extends MivorioActivity
        implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener,
        View.OnClickListener {

    /**
     * These keys live in the activity's own preferences and are written by savePreferences. Only
     * the list index is read back, by refreshPlaylistView, to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String ACTIVITY_STATE_KEY = "playerState";
    private static final String ACTIVITY_TRACK_KEY = "currentTrack";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int SET_RINGTONE_RESULT = 50;

    /**
     * Static, so it is shared by every instance. In this class it is only used to test whether the
     * theme named material is active.
     */
    private static MivorioActivity.ThemeHelper navigationHelper =
            new MivorioActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist,
     * and isPlayingCurrentPlaylist tells whether the two describe the same list.
     */
    private Playlist playlist;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy. Every use checks it for null,
     * because play, menu and broadcast handlers can run before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Created on the first call to showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Both colors hold this initial value until applyColorTheme runs at the end of onCreate. After
     * that, the play, time and title views use accentColor, and inactive indicators use dimColor.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceStarting
     * is true from any bind request until onStop. Together they keep onStart and playTrack from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Records a request for refresh progress that arrived before the refresh menu item existed.
     * onCreateOptionsMenu starts the progress once the item is found.
     */
    private boolean progressPending;
    /**
     * Null when the menu has not been created yet or offers no refresh action.
     * startRefreshAnimation then only sets progressPending.
     */
    private MenuItem refreshItem;
    private String statusText;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * playlistExpandable selects the manager-service path for loading and saving. Both are saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Each is non-null exactly while it is registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Hold the ringtone action (1 ringtone, 2 notification, 3 alarm) and the track position across
     * the settings screen and the permission dialog. A value of -1 means no action is pending.
     */
    private int pendingRequestId = -1;
    private int pendingGroupId = -1;
    /**
     * Null until cacheConnection is connected, and again after onStop. The adapter receives the
     * same reference as its cacheStore.
     */
    private AudioCacheService cacheService;
    /**
     * The current reconciliation task, if any. A new task is assigned on each LOADED cache
     * broadcast, and onStop cancels it.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Created once and final, because onStart registers this same object on every start and onStop
     * unregisters it.
     */
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    /**
     * The blink phase read by blinker: true means the next tick shows the current time, false
     * means it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on that thread's looper.
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the theme category. It then supplies the app title that share texts
     * use when there is nothing else to share.
     */
    int themeId = -1;
    /**
     * True while dialog 2 is meant to be visible. It is saved in the bundle, so a recreated
     * activity reopens the dialog, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The content view of dialog 2, inflated once in onCreateDialog and reused whenever the dialog
     * is prepared.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the info text. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the sections of the info dialog. A section whose text is null or empty is
     * hidden, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is pending. Preparing dialog 3 starts the lookup for
     * it, and a recreated activity finds it in the bundle.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, of whichever kind the track needed. It is cancelled when dialog 3
     * is cancelled or the activity is destroyed, and set to null once a result arrives.
     */
    InfoTask infoTask;
    /**
     * Volatile, so a write from a lookup callback is seen by the thread that reads it next.
     */
    volatile String lastBadHtml;

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick before the time view has been looked up changes nothing, not even the phase.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips on every tick, so the time is shown and hidden on alternate
                // ticks for as long as the blinker runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Returns true only while the helper reports the theme named material as active.
        return navigationHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * activity's and redraws the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, whose serviceReference supplies the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // From here on, onStart does not bind again until onStop has reset the flags.
            serviceBound = true;
            // Draws the seek bar, times and buttons at once, instead of waiting for the next state
            // broadcast.
            updateSeekBar();

            // The service may already be paused from an earlier session, so the time starts
            // blinking without waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // The null check is kept even though the field is initialised once and never
                // cleared.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Without a local playlist yet, nothing is reconciled here. A playlist that arrives
            // later reaches the service through syncServicePlaylist in the
            // PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                // A service that already plays some other playlist keeps it.
                // isPlayingCurrentPlaylist is then false, so the controls stay in their idle form
                // and broadcasts are ignored.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every path that hands a playlist to the service also resets retryCount, and
                    // here the resume flag as well, so retries from an earlier track do not carry
                    // over.
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    // The activity adopts the service's instance, so from now on both share one
                    // current index and one player state.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumeFlag(false);

                    // An adapter that already exists switches to the same instance, so its rows
                    // follow the service's current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // The indicators reflect the stored preferences, not the service's modes.
            updateShuffleIndicator(loadPlaylistMode());

            // The repeat indicator follows the same rule as the shuffle indicator just above.
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceStarting stays set, so no new bind happens until onStop has reset both flags
            // and the next onStart runs.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same ServiceBinder cast as the audio connection, so the binder must come
            // from a service that returns one.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Each audio activity keeps its cache records in its own file, named after the
            // activity.
            cacheService.switchCache(
                    "Audio182505_cache.dat");
            // The rows show each track's cache state from the moment the service is bound.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).cacheStore = cacheService;
                // The adapter is redrawn so that rows drawn before the bind show their cache
                // state.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio182505_activity_title);

        // The control bar is inflated from a stub. NO_ID leaves the inflated root's own id in
        // place instead of assigning a new one.
        ViewStub placeHolder =
                (ViewStub) findViewById(R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.music_controls);
            placeHolder.setInflatedId(View.NO_ID);
            View inflated = placeHolder.inflate();
            // When no view is inflated, the stub is hidden. The lookups below then return null,
            // and their null checks leave those buttons without listeners.
            if (inflated == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later. Previous, next, shuffle and repeat only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView =(RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the list skip a full relayout when only row contents change, as with
        // notifyDataSetChanged after cache or player updates.
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout. savePreferences and refreshPlaylistView use this manager to
        // store and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset theme id, so the theme is read only once.
        if (themeId == -1) {
            themeId = ThemeDefaults.getCategoryId(this);
        }

        // Track info dialog state comes back from the bundle. startTrackInfo is true when a lookup
        // was pending or the dialog was open.
        boolean startTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys are read only when a bundle exists. A fresh start leaves every track info
            // field null and showingTrackInfo false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Example: a recreation during a lookup restores pendingInfoItem, so startTrackInfo is
            // true even though the dialog itself was not showing.
            startTrackInfo = pendingInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers bundles in which onSaveInstanceState left the key out
            // because the dialog was closed.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes through setTrackTitle, so statusText holds it again and is
            // saved on the next recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A progress request that was pending before recreation is replayed by
            // onCreateOptionsMenu when the menu is built.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the playlist manager is still loading, no second load is started. The playlist
        // arrives by broadcast once onStart registers the receiver.
        if (!Audio182505_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded by the manager service from the saved JSON file.
            // Others are built here, synchronously, from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio182505_track_types,
                    R.array.Audio182505_track_files);
            if (playlistExpandable) {
                // An expandable playlist always offers the refresh menu item, which re-runs the
                // expansion.
                needRefreshAction = true;
                // A saved playlist up to a day old is reused. When track info is to be restored, a
                // max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !startTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built here with the stored shuffle and repeat modes, so no
                // manager broadcast is needed. The service receives it in onServiceConnected or
                // when a track is played.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Kept identical to the id used in expandPlaylist.
                expander.path = "Audio182505/playlist_656727_653868_182505";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(
                        this,
                        R.array.Audio182505_track_files,
                        R.array.Audio182505_track_titles,
                        R.array.Audio182505_track_descriptions,
                        R.array.Audio182505_track_types);
                // AUTOMATIC load mode and the owner class name are recorded on the playlist as it
                // is built.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = loadPlaylistMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // The playlist is shown at once, before either service is bound, and the adapter's
                // cacheStore is null until cacheConnection fills it.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags. After recreation they come from the
            // bundle.
            if (savedInstanceState == null) {
                // On a fresh start during a running load, the flags are recomputed from the
                // resource arrays, so the refresh action matches what this playlist can do.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio182505_track_types, R.array.Audio182505_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows progress. startRefreshAnimation defers
            // this if the menu item does not exist yet.
            if (Audio182505_PlaylistManager.isExpanding(this)) {
                // This is the only progress start on this path. A plain load shows no progress.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are placed in the content ad container, which AdsHelper receives directly.
        AdsHelper.setupAds(this, adContainer);

        // Color.WHITE means no body color is known yet, so applyColorTheme takes the toolbar
        // theme's control color.
        applyColorTheme(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved. onCreate treats its presence, like showingTrackInfo, as
        // a reason to show track info again.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is showing. Otherwise the key is
        // omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollHost = trackInfoView.findViewById(R.id.scrollview);
            if (scrollHost != null) {
                // The live offset also updates the field, so a later onPrepareDialog in this same
                // instance scrolls to where the reader was.
                trackInfoScrollY = scrollHost.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is saved so onCreate can show it before the service reports the
        // now-playing text again.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play always hands this activity's playlist to the service before starting.
                    // TRACK_INDEX is the current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        // Example: with the third track selected, TRACK_INDEX is 2 and PLAYER_TYPE
                        // is 0, the same type that onStart binds with. Before the service is
                        // bound, the button does nothing and no bind is attempted.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio182505.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev653868.app656727.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev653868.app656727.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause is sent whichever playlist the service plays, with no check
                        // against this screen's playlist.
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio182505.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    // Stop, like pause, is sent without checking which playlist the service plays.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio182505.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                {
                    boolean done = false;
                    // When the service plays this playlist, previous and next go through the
                    // service. Otherwise only the local selection moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio182505.this,
                                audioService.getClass());
                        startService(intent);
                        done = true;
                    } else if (playlist != null) {
                        // Only the local index moves. No intent is sent, so the service's playback
                        // is not affected from here.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        done = true;
                    }

                    // done is false only when there is no playlist, so the toast covers exactly
                    // that case.
                    if (!done && playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                    break;

                case R.id.next:
                {
                    boolean done = false;
                    // Same rule as for previous.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio182505.this,
                                audioService.getClass());
                        startService(intent);
                        done = true;
                    } else if (playlist != null) {
                        // The MANUAL source is passed to the playlist's next, unlike previous,
                        // which takes no source.
                        playlist.next(Playlist.TriggerSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        done = true;
                    }

                    if (!done && playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                    break;

                case R.id.indicator_shuffle:
                {
                    // The mode is read from preferences rather than from the playlist, so the
                    // toggle always starts from what the indicator shows.
                    Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                    // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                    break;

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                    break;
            }
        }
    }

    /**
     * Records the text in statusText even when no view is found, so it is still saved and can be
     * compared against no_track later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached in the field that blinker reads, so the blinking
     * only starts to act after the first time update.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The total time view is also looked up on first use. A missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist. Otherwise play shows,
        // so the controls never reflect another playlist's playback.
        boolean played = (playing && isPlayingCurrentPlaylist());
        // Each button is looked up again if onCreate found none. Missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (played) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (played) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the position once a second and reposts itself only while the service is playing.
     * Pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is re-read from the service on every tick, so a seek made
                    // elsewhere shows up within a second.
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known, and the time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Example: while playing, a tick sets the bar to the service position and
                        // posts the next tick one second later. Once the player stops, the tick
                        // that sees isPlaying false posts nothing, so the chain ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call, because onStop drops the reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only when the service plays this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enabled only here. Every other path through this method leaves the bar disabled.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The max is set before the progress, because a SeekBar clamps progress to its
                    // max, and an older, smaller max would cut off a position near the end.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only after the view reference was
                    // dropped, as playTrack and onStop do.
                    if (trackTitleView == null) {
                        // Example: after playTrack sets trackTitleView to null, this call fills
                        // the title from the service's now-playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The total time is refreshed from the service on every call, since a new
                    // track can have a different duration.
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown, and the total then shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // This starts the once-a-second chain. The Playing broadcast calls
                    // updateSeekBar again, which restarts a chain that a pause had ended.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // An unprepared track shows an empty bar, and seeking stays enabled.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. It reads audioService and the
                // playlist when the user drags, not when it was created.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set from code also reaches this listener, so only user drags
                        // seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // The time label follows a drag even when the service plays
                                // another playlist, but no seek is sent then.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, narrowed by
                // isPlayingCurrentPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with another playlist playing, the bar is disabled and keeps
                // its last progress.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            // A tap on a row starts playback at once, through the same path as the play entries of
            // the context menu.
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item takes the track position as its id and the action as its group, which
        // onContextItemSelected decodes.
        if (playlist != null) {
            // An invalid position produces an empty menu, without even a header.
            if (playlist.isValidIndex(position)) {
                // Title

                AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info, group 6, is offered only for an item that exists, because the
                    // lookup needs its URI and type.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone option is offered only on devices with telephony.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Notification, alarm and share are offered for any valid position, even when the
                // item at it is null.
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                menu.add(4, position, 0, R.string.audio_context_menu_share);

                // Cache and player entries (groups 11-19), offered as the track's cache record
                // and the player's state allow.
                if (item != null) {
                    // current is true when the service plays this playlist and this row is its
                    // current track. The pause, resume, stop and restart entries depend on it.
                    boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Without a bound cache service, a track counts as uncached, and neither
                    // cancel nor delete is offered.
                    boolean cached = cacheService != null && cacheService.isCached(item.uri);
                    if (!cached && item.isDownloadable() && !item.type.isStream()) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Exactly one of pause, resume or play is offered. Example: a row that is not
                    // current always gets play, even while the service is playing.
                    if (current && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    } else if (current && audioService.isPaused()) {
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    } else {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                    }
                    // Example: the current track while paused gets resume, stop and restart. A
                    // stopped current track gets only play.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    }
                    if (cached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Context menu items are added with the track position as item id and the action as group
        // id. So the id is the position and the group picks the action.
        int position = item.getItemId();
        // An id of -1 skips every group, so the item goes to the superclass unchanged.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 are ringtone, notification and alarm. The group number doubles as
                // the requestId for requestSavePermission and as the permission request code
                // handled in onRequestPermissionsResult.
                case 1:
                {
                    // Writing system settings is checked first. Only once that is allowed does
                    // the flow go on to the storage permission.
                    if (canWriteSettings()) {
                        // Groups 1 to 3 differ only in the number that travels through the
                        // permission steps and becomes the RingtoneManager type in
                        // onRequestPermissionsResult.
                        requestSavePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    handled = true;
                }
                    break;

                case 2:
                {
                    if (canWriteSettings()) {
                        requestSavePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    handled = true;
                }
                    break;

                case 3:
                {
                    if (canWriteSettings()) {
                        requestSavePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    handled = true;
                }
                    break;

                case 4:
                {
                    // The intent stays null whenever a toast was shown, so no share activity
                    // starts after an error.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // Example: title "Song" with artist "A" and year "1999" gives the
                            // listening_to text built around "Song (A, 1999)".
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        ThemeDefaults.getTitle(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    handled = true;
                }
                    break;

                case 6:
                {
                    // Track info menu command
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // Stored before showDialog, because preparing dialog 3 reads it to
                            // start the lookup.
                            pendingInfoItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup
                            // for pendingInfoItem. Dialog 2 then shows the result.
                            showDialog(3);
                        }
                    }

                    handled = true;
                }
                    break;

                case 11:
                {
                    // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        // Download entries are acted on only for downloadable, non-stream items,
                        // the same tests that decided whether the entries were offered.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isStream()) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise an intent starts AudioCacheService with the same
                                // request. The third argument matches the AUTOPLAY extra: true
                                // here plays the track after caching.
                                if (cacheService != null) {
                                    // The bound call and the intent carry the same request. The
                                    // intent also starts AudioCacheService when it is not running.
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev653868.app656727.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                }
                    break;

                case 12:
                {
                    // Cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isStream()) {
                                // When bound, the service is called directly. Otherwise the intent
                                // carries AUTOPLAY false.
                                if (cacheService != null) {
                                    // Same as group 11, but without autoplay.
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev653868.app656727.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                }
                    break;

                case 13:
                {
                    // Cancel cache download
                    if (playlist != null) {
                        // Cancelling works only through a bound cache service; otherwise nothing
                        // happens.
                        if (cacheService != null) {
                            // The item is looked up only when a cancel can actually be sent.
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                }
                    break;

                case 14:
                {
                    // Groups 14 and 15 both play the selected track.
                    playTrack(position);
                    handled = true;
                }
                    break;

                case 15:
                {
                    playTrack(position);
                    handled = true;
                }
                    break;

                case 16:
                {
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            // The service's playlist is read at selection time, since it may have
                            // changed after the menu was built.
                            Playlist currentServicePlaylist = audioService.getPlaylist();
                            // Pause and stop apply only when the service plays this playlist and
                            // the selected track is its current one.
                            if (playlist.isSame(currentServicePlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setResumeFlag(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio182505.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                    break;

                case 17:
                {
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist currentServicePlaylist = audioService.getPlaylist();
                            if (playlist.isSame(currentServicePlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setResumeFlag(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio182505.this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                    break;

                case 18:
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updated = false;
                            Playlist currentServicePlaylist = audioService.getPlaylist();
                            // Restart rewinds the playing track and clears its stored cache
                            // progress. For any other track only the stored progress is reset, and
                            // only when the cache service is bound.
                            if (playlist.isSame(currentServicePlaylist) && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setResumeFlag(false);
                                // The seek goes straight to the bound service, with no intent, so
                                // the position resets even while paused.
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    // The progress is keyed by the track's URI from the playlist,
                                    // the same URI that downloads and deletes use.
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                updated = true;
                            } else {
                                // For a track that is not current, nothing happens unless the
                                // cache service is bound.
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    updated = true;
                                }
                            }
                            // Rows are redrawn only when something changed, so their progress
                            // shows the reset.
                            if (updated) {
                                // Update UI
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                }
                    break;

                case 19:
                {
                    // Delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // Delete goes through the bound cache service or, when it is unbound,
                            // through an intent with the same URI.
                            if (cacheService != null) {
                                // Deleting is offered only for cached tracks, but here it runs
                                // whether or not the service is bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev653868.app656727.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                    break;
            }
        }

        // Groups not handled here go to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Hands the track to SetRingtoneService only when external storage is mounted, the track is
     * not a live stream and, for ringtones, the device has telephony. Every other case shows a
     * toast. type must be one of the three RingtoneManager types, or getRingtoneTypeName throws.
     */
    private void setRingtone(int position, int type)
    {
        // Storage is checked first, so a missing volume gives its own message, naming the sound
        // type, even when no playlist exists.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String error = null;
            if (playlist != null) {
                // An out-of-range position becomes null here rather than being passed to get, and
                // leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.get(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        // Can't set streaming audio as ringtone
                        error = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item travels whole as a parcelable extra, together with the
                            // playlist's asset folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // An empty string is sent when the playlist has no asset folder, never
                            // null from this path.
                            String audioFolder = (playlist != null ? playlist.assetFolder : "");
                            intent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            intent.putExtra("com.mivorio.dev653868.app656727.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }

            } else {
                error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports telephony as present when no TelephonyManager is returned. Only PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        boolean wasTelephonyFound = true;
        // The service lookup can return null, in which case the default of true stands.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            wasTelephonyFound = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return wasTelephonyFound;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Example: TYPE_ALARM
     * gives the alarm_sound string, which fills the placeholder in unable_to_set_live_stream.
     */
    private String getRingtoneTypeName(int type)
    {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Callers pass only the three RingtoneManager types, so any other value is a
                // programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Sets the current index, then asks the service to play that track. Nothing further happens
     * when the adapter has no track at that position or the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves even when playback cannot start, for example while the service
            // is unbound.
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        // The track comes from the adapter, so the position must be valid for the list shown.
        AudioItem item = (playlistAdapter != null
                ? playlistAdapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // The local playlist replaces whatever the service held, so selecting a row always
            // switches the service to this screen's list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeFlag(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio182505.this,
                    audioService.getClass());
            // The index refers to the playlist handed over just above.
            intent.putExtra("com.mivorio.dev653868.app656727.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes updateSeekBar refill the title from the service.
            trackTitleView = null;
            // Binds with the play intent when not yet bound. serviceStarting is set so onStart
            // does not bind a second time.
            if (!serviceBound) {
                // Binding with the play intent reaches the same service class as the started
                // intent.
                serviceStarting = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Refresh view
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceStarting guards against a second bind while a connection is pending. onStop
        // resets both flags after unbinding.
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev653868.app656727.audio.action.START",
                    null, Audio182505.this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button and playTrack send.
            intent.putExtra("com.mivorio.dev653868.app656727.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for each start and unbound in onStop; a DOWNLOADED or
        // ALREADY_IN_CACHE broadcast with AUTOPLAY plays its track.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // All four cache actions reach one receiver. Only LOADED starts a reconciliation, and
        // every action redraws the rows.
        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev653868.app656727.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.LOADED");
        cacheFilter.addAction("com.mivorio.dev653868.app656727.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, cacheFilter);

        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is started.
        if (audioServiceReceiver == null) {
            // The service broadcasts reach AudioServiceReceiver, which ignores them unless this
            // playlist is the one playing.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653868.app656727.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistReceiver == null) {
            // The playlist manager's actions carry this screen's name, so other audio screens do
            // not receive them.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // Looks the seek bar up again, because onStop dropped the reference. Before the service
        // connects, this leaves the bar as the held service reference allows.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written to their JSON file on stop, unless a save is already
        // running.
        if (playlistExpandable) {
            // A save is skipped while the manager is saving or expanding, and an expansion saves
            // its own result.
            if (!Audio182505_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task checks isCancelled before each track, so cancelling stops its loop early.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // serviceStarting also covers a bind whose connection never arrived, so every bindService
        // call gets its matching unbindService.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache connection and receiver are always unbound and unregistered, matching the
        // unconditional calls in onStart.
        unbindService(cacheConnection);
        cacheService = null;
        unregisterReceiver(cacheReceiver);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so they are looked up again on the next start.
        trackTitleView = null;
        // The seek bar reference is cleared last, so progress ticks still queued see null and end
        // the chain.
        seekBar = null;

        // This also clears progressPending.
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled, and the field is cleared with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clearing pendingInfoItem makes a late lookup callback drop its result.
        pendingInfoItem = null;

        // Cleared last. Callbacks that arrive later find it null and skip all service calls.
        audioService = null;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the list position saved in savePreferences.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(this, this,
                                this, playlist, R.layout.audio_list_row_audio182505);
                // The cache service may still be null here. cacheConnection fills in the adapter's
                // cacheStore once it is bound.
                playlistAdapter.cacheStore = cacheService;
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    // An existing adapter keeps its layout and row views and only gets the new
                    // playlist.
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Example: a stored index of 12 scrolls row 12 into view. Without a stored value,
                // the list starts at row 0.
                int listPosition = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
        }
    }

    /**
     * Writes the first fully visible row, and when a playlist exists its player state name and
     * current index, to the activity's own preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Uses this activity's private preferences, separate from the named file that holds
            // the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name, with the current index under its own
                        // key.
                        prefsEditor.putString(ACTIVITY_STATE_KEY, playlist.playerState.name());
                        prefsEditor.putInt(ACTIVITY_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position is stored before the activity can be stopped
        // or killed.
        savePreferences();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an EXPANDED status starts a new expansion and a SAVED status reloads the file
        // with a 24 hour limit. Other statuses do nothing.
        if (playlistExpandable) {
            // Everything on this path applies only to expandable playlists. A fixed playlist keeps
            // its instance across restarts.
            AdsHelper.onActivityRestart();
            PlaylistStatus status = Audio182505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Example: a playlist that was saved on stop is reloaded on return if its file is
                // at most a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // Color.WHITE is treated as no swatch color, so the control bar keeps its background.
        if (titleColor != Color.WHITE) {
            // The control bar gets the swatch's title color, while the icons and texts below take
            // the body color.
            LinearLayout wrapper =(LinearLayout) findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(titleColor);
            }
        }
        applyColorTheme(bodyColor);
    }

    /**
     * A bodyColor of Color.WHITE means the accent comes from the toolbar theme's control color;
     * any other value becomes the accent. Shuffle and repeat start in a dimmed version, so an
     * active mode stands out in the full accent.
     */
    private void applyColorTheme(int bodyColor)
    {
        if (bodyColor == Color.WHITE) {
            // The toolbar theme is looked up here only to derive the accent color.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // 0 means the theme has no toolbar_theme attribute, and the accent keeps its previous
            // value.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = bodyColor;
        }

        // dimColor starts as the accent and is dimmed only when a toolbar theme exists. Without
        // one, off indicators show in the full accent color.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the given color.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Both indicators start dim here. updateShuffleIndicator and updateRepeatIndicator
            // raise them to the accent color for active modes.
            shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            // Share is always shown as an action with its icon, whatever the menu resource says.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        // refreshItem is kept only when refresh is offered. A progress request that arrived before
        // the menu existed is started now.
        if (needRefreshAction) {
            // The refresh item is found before the pending check, so startRefreshAnimation can
            // attach its progress view at once.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Removing the item means startRefreshAnimation only records requests while this menu
            // stands.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Left empty and without a call to the superclass, so leaving the screen runs no superclass
     * handling here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checks follow modes changed by the
        // indicator buttons in between.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            Menu submenu = item.getSubMenu();
            if (submenu != null) {
                // Submenu checks mirror the stored modes, not the playlist fields.
                boolean sequential = (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem modeItem = submenu.findItem(sequential ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            Menu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF stays as the default id if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String shareText = "";
                // Prefers the service's now-playing text and shareable URI, and never shares the
                // no_track placeholder. Without a prepared service, the playlist's current item is
                // used; with nothing at all, the app name.
                if (audioService != null && audioService.isPrepared()) {
                    // Only a prepared service supplies text. Otherwise the playlist path or the
                    // app title is used.
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        // Example: now playing "Song" with a shareable URI gives the listening_to
                        // text for "Song", then a space, then the URI.
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The index check above ensures getCurrent has a track to return.
                    AudioItem audioItem = playlist.getCurrent();
                    shareText = buildListeningText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeDefaults.getTitle(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio182505.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the new list can scroll back to
                // it.
                savePreferences();
                // The expansion rebuilds the playlist from the resource arrays and shows refresh
                // progress until the result broadcast.
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Menu choices pass no toast text, unlike the indicator buttons, which announce
                // the new mode.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a local playlist, while the indicator button
                // applies them in any case.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                // Scroll to the current track, or notify user there is none
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    // Example: a current index of 7 scrolls row 7 into view. A playlist with no
                    // current track shows no_current_track instead.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores
     * REPEAT_MODE in the named file. A toast appears only for a non-empty message, so menu calls
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service is told first. The local playlist, the indicator and the stored value
        // follow, whether or not the service is bound.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // This named file is shared by name, separate from the activity's own preferences that
        // hold the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes immediately, and the next loadRepeatMode reads the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to both playlists, redraws the indicator and stores PLAYLIST_MODE in the
     * named file. A toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles the local playlist every time, even when it was
                // already shuffled. SEQUENTIAL only changes the flag.
                playlist.shuffle();
            }
        }

        // Without a bound service, only the local playlist, the indicator and the stored value
        // change.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // items differ. When the items match, only its mode flag changes.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the message instead of queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created with empty text, which is replaced before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Returns the stored shuffle mode. The playlist, the service and SEQUENTIAL follow as
     * fallbacks only if no preferences object is returned.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name must be a ShuffleMode constant, or valueOf throws
            // IllegalArgumentException. A missing key falls back to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Returns the stored repeat mode, with the same fallback order as loadPlaylistMode and OFF as
     * the last resort.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app656727.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name must be a RepeatMode constant, or valueOf throws
            // IllegalArgumentException. A missing key falls back to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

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

    /**
     * ONE_TRACK and ALL_TRACKS draw in the accent color, OFF in the dimmed color. The icon tells
     * single-track repeat from whole-list repeat.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Both active modes use the accent color, so only the icon shape tells them apart.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSame judges equal to this screen's. The seek
     * bar, the buttons and AudioServiceReceiver all filter on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * True only with a bound cache service, a non-empty uri and the cache file present on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        // The file test runs last, so no path is built without a bound service and a non-empty
        // URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Carries the service's current track over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same object here. Nothing happens while the service is unbound or newPlaylist is
        // null.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist just receives the new one below, with no index or state
            // copied over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service still holds an older copy of this playlist, its current track
                // is looked up in the new copy. That keeps the selected track across a reload or
                // an expansion.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left untouched. The early return
                    // skips both the state copy and setPlaylist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index matches
                    // the item the service reports as current. Otherwise the track is found by
                    // item, then by URI. Example: the service is at index 4, but the new copy
                    // inserted a track before it, so indexOf finds it at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from either lookup fails isValidIndex and leaves
                    // newPlaylist's current index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the list shows the same playing or paused state as
                // the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or held this one or an older copy of it.
            // The service then switches to the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the menu groups passed to requestSavePermission, and
        // pendingGroupId holds the track position saved there. A denied request, or an empty
        // grantResults from a cancelled one, sets nothing.
        switch (requestCode) {
            case 1: {
                // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Example: a ringtone request for row 5 stored pendingGroupId 5, so a granted
                    // result sets track 5 as the ringtone.
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // Notification alert
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // Alarm alert
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingGroupId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        // The pending ids are cleared after every result, including codes passed on to the
        // superclass.
        pendingRequestId = -1;
        pendingGroupId = -1;
    }

    /**
     * groupId here carries the track position, not a menu group. Both ids are stored so an
     * asynchronous permission result can still find the action and the track.
     */
    private void requestSavePermission(int requestId, int groupId) {
        // Stored before any dialog or request, so every later step and the final result can find
        // the action and the track.
        pendingRequestId = requestId;
        pendingGroupId = groupId;

        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        // If storage permission is missing, it is either explained first, when the platform asks
        // for a rationale, or requested directly. The result arrives in onRequestPermissionsResult
        // with requestId as the request code.
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first. Only its positive button goes on to request
                // the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Every path that does not end in a permission request
                                        // clears both pending ids, so a later result cannot act on
                                        // a stale track.
                                        pendingRequestId = -1;
                                        pendingGroupId = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestId equals requestId at this point, so the
                                        // request code still maps to cases 1 to 3 of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio182505.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestId);
                                        break;

                                    default:
                                        pendingRequestId = -1;
                                        pendingGroupId = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestId = -1;
                                pendingGroupId = -1;
                            }

                        });
            } else {
                // Without a rationale, the request goes out directly, and the result comes back
                // with requestId as its code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission is already held, so the action runs at once. A requestId outside 1 to 3
            // does nothing but still clears the pending ids.
            switch (requestId) {
                case 1:
                    // With the permission already held, the action runs at once, and the pending
                    // ids are cleared right after.
                    setRingtone(groupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(groupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(groupId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestId = -1;
            pendingGroupId = -1;
        }
    }

    /**
     * WRITE_SETTINGS only needs a runtime grant from API 23 (M). Earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, the system reports whether the app may change system settings,
            // such as the ringtone.
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * The pending action is stored before the dialog is shown, because the grant happens in system
     * settings and comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestId, int groupId) {
        // The ids are stored first, because the grant happens outside the app and comes back
        // through onActivityResult.
        pendingRequestId = requestId;
        pendingGroupId = groupId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestId = -1;
                                pendingGroupId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev653868.app656727"));
                                // SET_RINGTONE_RESULT is matched in onActivityResult to resume the
                                // flow.
                                startActivityForResult(intent, SET_RINGTONE_RESULT);
                                break;

                            default:
                                pendingRequestId = -1;
                                pendingGroupId = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestId = -1;
                        pendingGroupId = -1;
                    }

                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is re-read with canWriteSettings rather than taken from resultCode.
        if (requestCode == SET_RINGTONE_RESULT) {
            // The grant is checked again on return, since the user may have left the settings
            // screen without allowing it.
            if (canWriteSettings()) {
                // The flow resumes with the storage permission step only if a pending action
                // survived. Otherwise the return is ignored.
                if (pendingRequestId != -1 && pendingGroupId != -1) {
                    // Example: a notification request for row 3 resumes as
                    // requestSavePermission(2, 3) once settings may be written.
                    requestSavePermission(pendingRequestId, pendingGroupId);
                }
            } else {
                pendingRequestId = -1;
                pendingGroupId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the menu item does not exist yet, progressPending records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The action view replaces the refresh icon with an indeterminate progress layout
            // until stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Setting a null action view brings the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Always clears the pending request, so a later menu creation does not restart the
        // progress.
        progressPending = false;
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent intent =
                new Intent("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.LOAD",
                        null, this, Audio182505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", "Audio182505_playlist.json");
        // Example: onCreate passes 0 when track info must be restored. Otherwise it passes
        // DAY_IN_MILLIS, 86,400,000 ms, which onRestart also uses.
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Saves this screen's playlist to the same JSON file name that loadPlaylist and expandPlaylist
     * use.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.SAVE",
                        null, this, Audio182505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", "Audio182505_playlist.json");
        // The playlist is passed through the manager's static slot, not through the intent.
        Audio182505_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service and shows
     * refresh progress. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio182505_PlaylistManager.class);

        // Builds the playlist settings with the same id and stored modes but no track resources.
        // The resource arrays go in the intent, and the manager saves the result after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio182505/playlist_656727_653868_182505";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        // The settings use the same path and owner as the fixed playlist built in onCreate, so
        // both describe the same list.
        expander.ownerClassName = getClass().getName();
        // This is set before the service is started.
        Audio182505_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182505_track_files);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182505_track_titles);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182505_track_descriptions);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182505_track_types);
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", "Audio182505_playlist.json");
        intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress starts here and stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose
        // status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress dialog shown while that info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // trackInfoView is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreation after closing does
                // not open the dialog again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mark dialog as hidden.
                                showingTrackInfo = false;
                            }

                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Mark dialog as hidden.
                                showingTrackInfo = false;
                            }

                        }).
                        create();
            }
            break;

            case 3: {
                // Track info progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Indeterminate, because the lookup tasks report no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a task exists. Clearing
                        // pendingInfoItem makes any late callback drop its result.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // removeDialog discards the dialog, so the next showDialog(3) creates
                            // a fresh one and runs the preparation again.
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // prepareTrackInfoDialog comes here with no dialog.
        if (dialog != null) {
            super.onPrepareDialog(id, dialog);
        }

        switch (id) {
            // Fields are filled only while showingTrackInfo is set. showTrackInfo sets it before
            // showDialog(2), and the saved state restores it after recreation.
            case 2: {
                // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title, so the title line is
                        // never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) appears only
                    // when its text is non-empty. Otherwise its heading, rule and text are hidden
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album follows the same show-or-hide rule as artist.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year follows the same rule.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The stream section holds the status text that showTrackInfo builds, and is
                    // blank for tag lookups.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The description comes from the playlist item, and its section also restores
                    // the scroll offset.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. This restores the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Progress dialog
                if (pendingInfoItem != null) {
                    // pendingInfoItem is null when the dialog is prepared again after the lookup
                    // finished or was cancelled. The dialog then removes itself.
                    AudioItem audioItem = pendingInfoItem;
                    // Live streams use StreamInfoTask, assets use AssetInfoTask, and other tracks
                    // use TrackInfoStreamTask. infoTask holds whichever one runs, so it can be
                    // cancelled.
                    if (audioItem.type.isStream()) {
                        // For a live stream whose URI equals lastBadHtml, no lookup is started and
                        // empty info is shown at once.
                        if (!hasNewHtml(audioItem.uri)) {
                            // The empty info still goes through showTrackInfo, so the dialog opens
                            // with the track's own title and description.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        } else {
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new Audio182505_StreamInfoCallback(this, audioItem));
                            // Assigned before execute, so cancelling dialog 3 can reach the task
                            // right away.
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                    } else {
                        InfoTask.Callback callback =
                                InfoTask.metadataCallback(new Audio182505_MetadataCallback(this, audioItem));
                        // Assets are opened inside the playlist's audio folder when one is set.
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (audioItem.isAsset()) {
                            // The asset task receives the same wrapped callback as the stream task
                            // below.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;
                                String audioFolder = (playlist != null ? playlist.assetFolder : "");
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    // Only a non-empty folder is prefixed, so a null or empty
                                    // folder leaves the asset name as the bare URI.
                                    assetName = audioFolder + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the APK. The catch then drops the pending request
                                // and shows the track's own title and description.
                                assetInfoTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                // Posted rather than run, because this code runs while showDialog
                                // is still preparing that same dialog.
                                handler.post(new Audio182505_ItemInfoRunnable(this, audioItem));
                            }
                        } else {
                            // Non-asset, non-live items are read through TrackInfoStreamTask from
                            // their URI.
                            TrackInfoStreamTask trackInfoStreamTask = new TrackInfoStreamTask(callback);
                            infoTask = trackInfoStreamTask;
                            // The task receives the item's URI and reports through the same
                            // callback as the asset task.
                            trackInfoStreamTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    handler.post(new Audio182505_InfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Builds the listening_to text for a track: the title plus any artist, album and year in
     * brackets, then the URI when it is shareable. Example: title "Song", album "Live" and year
     * "2001" with no artist give "Song (Live, 2001)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            trackText = audioItem.title;
            if (trackText == null || trackText.length() <= 0) {
                // Without a title, the bare URI is used whether or not it is shareable. With
                // neither, the text is empty.
                trackText = audioItem.uri;
                if (trackText == null || trackText.length() <= 0) {
                    trackText = "";
                } else {
                    trackText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist,
                        album = audioItem.album,
                        year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            }
        }

        // The listening_to text is always returned, even around an empty track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Returns false only for a null url or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean result = false;
        // Example: with lastBadHtml null, every non-null url counts as new.
        if (url != null && (lastBadHtml == null || !url.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * This may be called from a task callback. The UI work is posted to the handler created with
     * the activity, so it runs on that handler's looper.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // The lookup is over, so nothing is left to cancel or to restart after recreation.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // Posted rather than run directly, because the caller may be a task callback that is
            // still inside dialog handling.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Close progress dialog box
                    removeDialog(3);

                    // Without stream info, the dialog shows only the playlist title and an empty
                    // stream section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The system line separator joins every line of the title and of the
                        // stream text.
                        String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: title "Radio One" with song title "Track A" gives "Radio
                            // One", a blank line, then "Track A".
                            trackInfoTitle = audioItem.title + lineSep +
                                    lineSep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        StringBuilder builder =
                            new StringBuilder().
                                    append(trackInfo.streamStatus != 0 ?
                                            getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline)).
                                    append(lineSep).
                                    append(getString(R.string.metadata_current_listeners,
                                            trackInfo.currentListeners, trackInfo.listenerCapacity)).
                                    append(lineSep).
                                    append(getString(R.string.metadata_peak_listeners,
                                            trackInfo.peakListeners)).
                                    append(lineSep).
                                    append(getString(R.string.metadata_max_listeners,
                                            trackInfo.maxListeners)).
                                    append(lineSep).
                                    append(getString(R.string.metadata_bitrate,
                                            trackInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }

                    // Artist, album and year are always blank from this path. The description
                    // comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh result starts at the top. Only a restored dialog keeps its old
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses an existing dialog 2 and runs onPrepareDialog, which reads
                    // the fields set just above.
                    showDialog(2);
                }

            });
        }
    }

    /**
     * Only stops the refresh progress and clears its pending request.
     */
    void hideTrackInfoLoading() {
        stopRefreshAnimation();
    }

    /**
     * The tag lookup is over: nothing is left pending, and the info text starts at its top.
     */
    void resetTrackState() {
        infoTask = null;
        pendingInfoItem = null;
        // The scroll offset is reset along with the task state, so the next dialog starts at the
        // top.
        trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog views from the fields, as onPrepareDialog(2) does.
     */
    void prepareTrackInfoDialog() {
        onPrepareDialog(2, null);
    }

    /**
     * SEQUENTIAL, and any mode not listed, draws the shuffle icon in the dimmed color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current icon and only changes its color.
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reconciles cache records with playback on a background thread. Returns true when any record
     * changed, so onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Set by AudioCacheServiceReceiver just before execute. The task reads the activity's
         * playlist and services through it.
         */
        Audio182505 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the loop applies only to
                // the next run.
                boolean offlineEnabled = NetworkUtils.isStorageReady();
                boolean autoCacheEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean currentPlaylist = activity.playlist.isSame(servicePlaylist);

                    // When another playlist plays, currentTrack is compared with AudioItem.none().
                    // Its PLAYING and STREAMING rows become STOPPED anyway, because
                    // currentPlaylist is false.
                    AudioItem audioItem =
                            currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem trackItem = activity.playlist.get(n);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean currentTrack = trackItem.isSameAs(audioItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A record marked as available offline loses that flag when
                                // offline mode is off or its file is gone.
                                if (item.downloaded
                                        && !(offlineEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                                // The state is read from the record fetched before setDownloaded,
                                // so it reflects the record as it was at the start of this track.
                                CacheItem.CacheState cacheState = item.state;
                                // With auto-caching on, queued tracks start downloading unless
                                // they are live or not cacheable.
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // See if we can start a download for this item
                                    if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current track may stay PLAYING or
                                    // STREAMING; any other track becomes STOPPED.
                                    if (!currentPlaylist || !currentTrack) {
                                        // Playing or streaming, but not
                                        // the current track.
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track is set to STREAMING, PLAYING or PAUSED
                            // from the player's flags. A stopped player leaves its record
                            // unchanged.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the offline flags are checked.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem trackItem = activity.playlist.get(n);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded
                                        && !(offlineEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds for every result.
            Boolean updated = (Boolean)result;
            // Results from a cancelled task are ignored.
            if (!isCancelled() && updated.booleanValue()) {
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
     * Updates the title, buttons, seek bar, time blink and rows from AudioService broadcasts about
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.STATE");

                // The STATE extra must be a PlayerState name; valueOf throws otherwise, including
                // on null.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing resets the bar and the time to 0:00, but already shows pause.
                    case Preparing:
                        // Update current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Disable play, enable pause.
                        updatePlayPauseButtons(true);

                        // The time blinks only while paused. Every other state stops the blinking
                        // and leaves the time visible.
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Update the player controls.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // The pause button is hidden and play shown, and the time starts
                            // blinking until the next non-paused state.
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Update the play, pause, and stop icons.
                        if (seekBar == null) {
                            // onStop dropped the bar reference, so it may have to be found again.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Example: after a stop, a title of "Song" becomes empty, while a
                            // title showing no_track stays as it is.
                            setTrackTitle("");
                        }
                        break;
                }

                // Row state can change with player state, so the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653868.app656727.broadcast.POSITION_CHANGED".equals(action)) {
                // Change track position
                if (seekBar != null) {
                    // Example: SEEK_POSITION 30000 moves the bar to 30000 and sets the time text
                    // from it. A missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev653868.app656727.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev653868.app656727.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives after a stop is
                // blanked, unless no_track is already showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev653868.app656727.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text takes the title's place until the next title change or state
                    // broadcast.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Handles all four cache broadcasts alike, except that LOADED also starts a reconciliation
     * task. An AUTOPLAY extra plays the track it names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the screen's cache map is loaded, its records are reconciled with playback.
            if ("com.mivorio.dev653868.app656727.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A new task is created for each LOADED broadcast, and the field always points to
                // the newest one.
                cacheStateTask = new CacheStateTask();
                cacheStateTask.activity = Audio182505.this;
                cacheStateTask.execute();
            }
            // Rows show each track's cache state, so they are redrawn as it changes.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).cacheStore = cacheService;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if (intent.getBooleanExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY", false) && playlist != null) {
                // Example: AUTOPLAY with a FROM_URI at row 3 plays row 3. A URI that is not in
                // this playlist gives -1, and nothing plays.
                int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FROM_URI"));
                if (position >= 0) {
                    playTrack(position);
                }
            }
        }

    }

    /**
     * Adopts the playlists the manager service loaded or expanded, asks for an expansion when
     * loading fails, and stops refresh progress on expansion results and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or plays the old one.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // The playlist arrives through the manager's static slot. The broadcast's extras
                // are not read for it.
                Playlist newPlaylist = Audio182505_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The adopted playlist is saved straight back to its file.
                    savePlaylist();
                    // currentPlaylist was computed before the swap, so a service that played the
                    // old copy, or had no playlist, is moved to the new instance.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist gets the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except that nothing is saved here. The
                // manager was asked to save with SAVE_AFTER_EXPANDING.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist newPlaylist = Audio182505_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops even when the expansion returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Without a STATUS extra, the error is ignored and the progress keeps running.
                String statusName = intent.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Example: ERROR_EXPANDING stops the progress. Any other status leaves it
                        // running.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

}
