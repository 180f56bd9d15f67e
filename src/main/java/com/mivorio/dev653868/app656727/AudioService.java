/*
 * Drives one MediaPlayback through a shared Playlist. Start commands and bound callers end in
 * play, pause, stop, skip, previous or rewind. A track change goes through playTrack to playItem,
 * which sets the source and calls prepareAsync, and onPrepared then switches to Playing.
 * updateState is the single place that changes playerState: it starts or pauses the player, takes
 * or drops audio focus, copies the state into the playlist and broadcasts it. The notification
 * comes from updateStatus, and a main-thread handler repeats progressSync while the state is
 * Playing.
 */
package com.mivorio.dev653868.app656727;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.IOException;

/**
 * Background player that the audio screens bind to and start with the play, pause, stop, previous
 * and next actions. It plays its playlist (repeat, shuffle, next on completion), keeps a
 * notification while playing, and broadcasts its state, position, now-playing text, track changes
 * and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playItem until onPrepared; isPrepared counts only Playing and Paused.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Records whether this service holds focus, so that abandonFocus is called only after a
     * granted request.
     */
    enum FocusState {
        NoFocus, Focused
    }

    private static final String PREFIX = "com.mivorio.dev653868.app656727.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * With 3, a track that keeps failing is tried four times in all: retryCount goes 0, 1, 2, 3,
     * and the fourth error stops playback.
     */
    private static final int MAX_RETRIES = 3;
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;

    /**
     * Changed only through updateState, which also copies it into the playlist.
     */
    PlayerState playerState = PlayerState.Stopped;
    /** Null when there is no player: before the first track and after stop. */
    MediaPlayback player;
    AudioFocusHelper audioFocus;
    FocusState focusState = FocusState.NoFocus;
    /** Retries of the current track after a player error; the screens reset it on user actions. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Computed again for each track in playItem.
     */
    private boolean playingFromCache;
    /**
     * Set by a transient focus loss or by setResumeFlag; cleared by a user pause, by stop, or once
     * the focus returns.
     */
    private boolean resumeFlag;
    /** Bound while this service lives: a downloaded track plays from its cached file. */
    private AudioCacheService cacheService;
    /**
     * Binding is asynchronous, so cacheService stays null for a while after onCreate, and a track
     * started in that window plays from its URL even when cached.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; anything else throws ClassCastException here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    /**
     * Main looper, so progressSync and the broadcasts it sends run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressSync = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself only while Playing, so the chain ends on its next run once
            // the state changes, even without removeCallbacks.
            if (playerState == PlayerState.Playing) {
                // -1 when no player exists.
                int position = getCurrentPosition();
                onPositionChanged(getTrackTitle(), position);
                Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
                broadcast(intent);
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A lost focus pauses playback; after a transient loss the track resumes when the focus comes
     * back, unless a user action cleared the resume flag meanwhile.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every other value, including the transient and duck losses, counts as a loss.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeFlag) {
                    resumeFlag = false;
                    // A null intent makes play resume the playlist's current track.
                    playIfPaused(null);
                }
            } else {
                focusState = FocusState.NoFocus;
                if (isPlaying()) {
                    pause(false);
                    // Only AUDIOFOCUS_LOSS is permanent; a transient loss asks for a resume on the
                    // next gain.
                    resumeFlag = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this, focusListener);
        // Paired with unbindService in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from Android O on, and the channel must exist before
        // updateStatus posts to it. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder that refers to this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown or missing actions fall through, and the service is just left running.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The progress task is removed before the player is released, so it cannot query a
        // released player.
        handler.removeCallbacks(progressSync);
        if (player != null) {
            player.release();
            player = null;
        }
        // Gives up focus only if it is still held, for example when destroyed while playing.
        if (focusState == FocusState.Focused) {
            audioFocus.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /** Skipping is moving to the next track, so the base service shares the next action. */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Plays the playlist track at P.extra.TRACK_INDEX, or the current one when the extra is absent.
     * When that track is already the service's track, a paused one resumes and a playing or
     * preparing one goes on.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // -1 stands for no explicit index, whether the intent is null or the extra is missing.
        int index = (intent != null) ? intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1) : -1;
        if (index == -1) {
            // A playlist with no current track (index -1) starts at 0, its first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.get(index);
        // A stopped service always reloads, because its player was released by stop.
        if ((playerState != PlayerState.Stopped) && (item != null) && item.isSameAs(currentItem)) {
            // Preparing and Playing fall through untouched; onPrepared starts a preparing track.
            if (playerState == PlayerState.Paused) {
                updateState(PlayerState.Playing);
                updateStatus(getTrackTitle() + " ("
                        + getString(R.string.audio_notification_playing) + ")");
                startProgressSync();
            }
        } else {
            // Out-of-range indexes reach playTrack, which stops on a null item.
            playTrack(index);
        }
    }

    /**
     * @param userRequest true for an explicit pause, which also cancels a pending resume
     */
    void pause(boolean userRequest) {
        // Clearing the flag first stops a later focus gain from undoing the user's pause.
        if (userRequest) {
            resumeFlag = false;
        }
        if (playerState == PlayerState.Playing) {
            handler.removeCallbacks(progressSync);
            updateState(PlayerState.Paused);
            updateStatus(getTrackTitle() + " ("
                    + getString(R.string.audio_notification_paused) + ")");
            // Leaves the foreground state but keeps the paused notification.
            ServiceCompat.stopForeground(this, getIdleMode());
        }
    }

    /** Stops playback, drops the player and the notification, and stops the service. */
    void stop() {
        // Works from any state, including when no player exists.
        handler.removeCallbacks(progressSync);
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing the flag keeps a later focus gain from restarting a stopped track.
        resumeFlag = false;
        updateState(PlayerState.Stopped);
        onPlayStopped();
        // Removes the notification, unlike a pause.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Ends only the started state; the service lives on while screens stay bound.
        stopSelf();
    }

    /** Next track in play order; at the end of a list that does not repeat, playback stops. */
    void skip() {
        if (playlist != null) {
            // The playlist decides the next index from its repeat and shuffle modes; a manual
            // trigger may be treated differently from completion.
            playlist.next(Playlist.TriggerSource.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void previous() {
        if (playlist != null) {
            // The playlist picks the previous index, and playTrack stops on an invalid one.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // Ignored when no player exists or it cannot seek.
        seekTo(0);
    }

    /**
     * Plays the URL in P.extra.URL in place of the current track's source; the playlist is left
     * as it is.
     */
    void updateUrl(Intent intent) {
        String url = intent.getStringExtra(PREFIX + "extra.URL");
        if ((url != null) && (url.length() > 0)) {
            // A stream stays a stream, and anything else, assets included, becomes a remote FILE.
            // Because the new uri differs, the item no longer matches its playlist row, so a later
            // play(null) reloads that row.
            AudioItem.Type type = ((currentItem != null) && currentItem.type.isStream())
                    ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
            // Keeps the current title, so notifications and error texts keep naming the same
            // track.
            playItem(new AudioItem(url, getTrackTitle(), null, type));
        }
    }

    /** Pauses for someone else (not the user), so the track can be resumed with playIfPaused. */
    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    public void seekTo(int ms) {
        // Silently ignored while there is no player or it reports no seek support.
        if ((player != null) && player.supports(MediaPlayback.Operation.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return (player != null) ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return (player != null) ? player.getCurrentPosition() : -1;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isPrepared() {
        return (playerState == PlayerState.Playing) || (playerState == PlayerState.Paused);
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** True when the current track comes from the network rather than the app's assets or the cache. */
    public boolean isStreaming() {
        // A remote FILE that has not been cached counts as streaming as well.
        return (currentItem != null) && !currentItem.isAsset() && !playingFromCache;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service adopts this very instance and keeps its current index and player state. */
    public void setPlaylist(Playlist playlist) {
        // Neither stops nor restarts playback; currentItem keeps playing until the next track
        // change.
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track paused by a focus loss resumes when the focus returns. */
    public void setResumeFlag(boolean resume) {
        resumeFlag = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        // Never null, so string concatenation and length checks need no guard.
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    /** The current track's title, or the "no track" text. */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        // An empty title falls back to the no-track text, just as a missing one does.
        return (title.length() > 0) ? title : getString(R.string.no_track);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification is built, so setOngoing sees Playing;
        // updateState starts the player because it is not playing yet.
        updateState(PlayerState.Playing);
        updateStatus(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startProgressSync();
    }

    /** Plays the next track as the playlist's repeat and shuffle modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops position updates for the finished track before the next one loads.
        handler.removeCallbacks(progressSync);
        // next moves the index; at the end of a list that does not repeat, playTrack gets an
        // invalid index and stops.
        if (playlist != null) {
            playlist.next(Playlist.TriggerSource.COMPLETION);
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Reports the error, then plays the track again up to MAX_RETRIES times before stopping; the
     * last report follows the Stopped state, so the screens are left showing it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Each retry reloads the same item; the count is not reset here when a retry succeeds.
        if ((currentItem != null) && (retryCount < MAX_RETRIES)) {
            reportError();
            retryCount++;
            playItem(currentItem);
        } else {
            stop();
            reportError();
        }
        // Returning true tells MediaPlayer the error is handled; a false return would also fire
        // onCompletion and move to the next track.
        return true;
    }

    /**
     * Sets the state and brings the player, the focus and the playlist in line: Playing starts
     * the player, Paused pauses it. Broadcasts STATE_CHANGED.
     */
    void updateState(PlayerState newState) {
        // Assigned first, so syncPlaybackState and the isPlaying checks below see the new state.
        playerState = newState;
        // Focus is requested before start(), so the player starts in the same call whether or not
        // focus was granted.
        syncPlaybackState();
        if (player != null) {
            // The isPlaying checks make repeated updates to the same state harmless; Preparing and
            // Stopped leave the player alone.
            if ((newState == PlayerState.Playing) && !player.isPlaying()) {
                player.start();
                onPlayStarted();
            } else if ((newState == PlayerState.Paused) && player.isPlaying()) {
                player.pause();
                onPlayPaused();
            }
        }
        // The playlist keeps a copy of the state, so holders of the same playlist can read it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        // Always 0 from this service.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateStatus(String text) {
        // Ongoing only while Playing, so a paused notification can be dismissed once the
        // foreground state is detached.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playerState == PlayerState.Playing)
                .build();
        // From Android Q on, startForeground takes a service type, here media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, getActiveMode());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Broadcasts POSITION_CHANGED every second while playing. */
    void startProgressSync() {
        // Removing first keeps two update chains from running at once, which would double the
        // broadcast rate.
        handler.removeCallbacks(progressSync);
        handler.post(progressSync);
    }

    /** Holds the audio focus while playing and gives it up once stopped. */
    void syncPlaybackState() {
        // Paused keeps the focus. A denied request leaves NoFocus, so the next Playing update asks
        // again.
        if (playerState == PlayerState.Playing) {
            if ((focusState != FocusState.Focused)
                    && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        } else if ((playerState == PlayerState.Stopped) && (focusState == FocusState.Focused)) {
            // Only Stopped gives up the focus.
            audioFocus.abandonFocus();
            focusState = FocusState.NoFocus;
        }
    }

    /** stopForeground flags used when playback pauses: the paused notification stays. */
    int getIdleMode() {
        // Overridable, and returns DETACH so the notification outlives the foreground state.
        return ServiceCompat.STOP_FOREGROUND_DETACH;
    }

    /** Foreground service type used while playing. */
    int getActiveMode() {
        // Used only on Android Q and later, where startForeground takes a type.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /**
     * Empty hooks for subclasses: onPositionChanged runs each second from progressSync,
     * onPlayStarted and onPlayPaused from updateState, onPlayStopped from stop.
     */
    protected void onPositionChanged(String trackName, long trackPosition) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    /** Called when the player is reset for a new source. */
    protected void onReset() {
    }

    protected void onSourceChanged(String newSource) {
    }

    /** Makes the track at the index current and plays it; an invalid index (end of list) stops. */
    private void playTrack(int index) {
        // A null item here means the index is invalid.
        AudioItem item = playlist.get(index);
        if (item == null) {
            stop();
            return;
        }
        // The index is committed before loading, so a retry or a later play(null) uses this track.
        playlist.setCurrentIndex(index);
        playItem(item);
    }

    /**
     * Loads the item into the player and prepares it; onPrepared starts it. Asset tracks are read
     * from assets/(playlist.assetFolder), downloaded tracks from their cached file, other tracks
     * from their URL.
     */
    private void playItem(AudioItem item) {
        // Cancels the old track's position updates before the source changes.
        handler.removeCallbacks(progressSync);
        currentItem = item;
        // Assets never play from the cache, and without a bound cache service everything else
        // plays from its URL.
        playingFromCache = !item.isAsset() && (cacheService != null) && cacheService.isCached(item.uri);
        // The player is created once and then reset between tracks; stop releases it, so the next
        // track creates a new one.
        if (player == null) {
            player = new MediaPlayback(this);
        } else {
            player.reset();
            onReset();
        }
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.assetFolder : null;
                // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; a null or
                // empty folder gives just "a.mp3".
                String path = ((folder == null) || folder.isEmpty())
                        ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd);
                // The descriptor is closed right after being handed to the player.
                afd.close();
            } else if (playingFromCache) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // Stops first and reports afterwards, so receivers see Stopped before the ERROR; the
            // report still names this track, since currentItem is already set.
            stop();
            reportError();
            return;
        }
        // State and track broadcasts go out before prepareAsync, so Preparing always precedes the
        // Playing that onPrepared sends.
        onSourceChanged(item.uri);
        updateState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        // Prepares in the background; onPrepared or onError follows later.
        player.prepareAsync();
    }

    /**
     * The message is built from a string resource with the track title as its argument, which may
     * be empty.
     */
    private void reportError() {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getTrackTitle()));
        broadcast(intent);
    }

    /** Broadcasts go to this app only, in the DEFAULT category the receivers filter on. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the package keeps other apps from receiving the broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
