/*
 * An AudioService specialised for short soundboard clips: onStartCommand matches each incoming
 * intent action against fixed action strings and dispatches to the inherited play, pause, skip,
 * stop, rewind and URL methods. Replaying while already playing seeks back to zero first, so each
 * request restarts the clip. Audio focus is requested as transient with ducking allowed. Once the
 * player is prepared, the service marks itself Playing, updates the notification text and starts
 * progress syncing. Most lifecycle hooks are left empty.
 */
package com.mivorio.dev653868.app656727;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.ServiceCompat;

public class SoundboardService extends AudioService {

    @Override
    final void play(Intent intent) {
        // When a clip is already playing, play rewinds it to 0 before super.play runs, so repeated
        // taps restart it; the seek is skipped if the player does not report SEEK_TO support.
        if ((playerState == PlayerState.Playing) && (player != null)) {
            if (player.supports(MediaPlayback.Operation.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onPositionChanged(String trackName, long trackPosition) {
    }

    @Override
    protected final void onPlayStarted() {
        // Nothing to do
    }

    @Override
    protected final void onPlayPaused() {
        // Nothing to do
    }

    @Override
    protected final void onPlayStopped() {
        // Nothing to do
    }

    @Override
    protected final void onReset() {
        // Nothing to do
    }

    @Override
    final void syncPlaybackState() {
        // Returns early while focus is held, so no repeated request is made. Otherwise
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short-lived focus in which other audio may
        // keep playing at lower volume. focusState changes only when audioFocus exists and the
        // request succeeds.
        if (focusState == FocusState.Focused)
            return;

        // Request audio focus
        if ((audioFocus != null) && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.Focused;
    }

    @Override
    protected final void onSourceChanged(String newSource) {
        // Nothing to do
    }

    @Override
    final int getIdleMode() {
        // STOP_FOREGROUND_REMOVE is the stopForeground flag that also removes the notification
        // when the service goes idle.
        return ServiceCompat.STOP_FOREGROUND_REMOVE;
    }

    @Override
    final int getActiveMode() {
        // Declares the media-playback foreground service type while audio is active.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares incoming intent actions against these strings, so changing one
        // means intents built with the old string no longer match.
        return "com.mivorio.dev653868.app656727.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev653868.app656727.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev653868.app656727.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev653868.app656727.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev653868.app656727.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs when the MediaPlayer finishes preparing. The state becomes Playing first, then the
        // notification reads "<title> (<playing text>)", then progress syncing starts.
        updateState(PlayerState.Playing);

        // Update the notification text
        updateStatus(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startProgressSync();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action leave the service unchanged.
        if (intent != null) {
            String action = intent.getAction();

            // Check for any of our defined actions
            if (getPlayAction().equals(action)) {
                // Request to start playback
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // Request to pause playback
                pause(true);
            } else if (getSkipAction().equals(action)) {
                // Request to skip the current track
                skip();
            } else if (getStopAction().equals(action)) {
                // Stop playback and our service
                stop();
            } else if (getRewindAction().equals(action)) {
                // Request to rewind to the beginning of the track
                rewind();
            } else if ("com.mivorio.dev653868.app656727.soundboard.action.URL".equals(action)) {
                // URL update received
                updateUrl(intent);
            } else if ("com.mivorio.dev653868.app656727.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                // Pause playback if currently playing
                pauseIfPlaying();
            } else if ("com.mivorio.dev653868.app656727.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                // Resume playback if paused
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless intents
        // are still pending.
        return START_NOT_STICKY;
    }
}
