/*
 * Wraps AudioManager's focus calls for the music stream around one listener. Requests and abandons
 * always pass the same listener object, which is how AudioManager matches an abandon to its
 * request.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.media.AudioManager;

/** Requests and abandons audio focus for music playback on behalf of AudioService. */
class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @param durationHint AudioManager.AUDIOFOCUS_GAIN or one of its transient variants
     * @return true when the focus was granted
     */
    boolean requestFocus(int durationHint) {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED returns false.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
