/*
 * Owns one MediaPlayer and forwards calls to it while tracking prepared itself. The prepared
 * listener sets the flag before AudioService.onPrepared runs, and reset() and release() clear it.
 * AudioService also receives completion and error events directly. The expected order is
 * setDataSource, prepareAsync, wait for onPrepared, then start, pause and seekTo, with reset
 * before a new source.
 */
package com.mivorio.dev653868.app656727;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Thin wrapper over MediaPlayer for AudioService. It remembers whether the source is prepared, so
 * times read -1 and seeking is refused until it is.
 */
public class MediaPlayback {

    /** Operations a source may or may not allow. */
    public enum Operation {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Guards isPlaying, getDuration, getCurrentPosition and supports, so they do not query a
     * player that is not yet prepared.
     */
    private boolean prepared;

    MediaPlayback(final AudioService service) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the service is notified, so getDuration and supports already work
                // inside onPrepared.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Seeking needs a prepared source of known length: a live stream reports none.
     */
    public boolean supports(Operation operation) {
        // For example, a source with a duration of 180000 ms allows SEEK_TO once prepared, while
        // one reporting -1 or 0 does not.
        return (operation == Operation.SEEK_TO) && prepared && (mediaPlayer.getDuration() > 0);
    }

    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    void setDataSource(String url) throws IOException {
        mediaPlayer.setDataSource(url);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        // Plays only the descriptor's offset and length window, so an asset stored inside a larger
        // file plays on its own.
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Back to the idle state, ready for a new source. */
    void reset() {
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
