/*
 * Posted on the main thread to close dialog 3 of an Audio182506 and show a long toast saying that
 * track info could not be loaded.
 */
package com.mivorio.dev653868.app656727;

import android.widget.Toast;

final class Audio182506_InfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // No track info dialog is shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio182506 audio;

    Audio182506_InfoErrorRunnable(Audio182506 audio)
    {
        this.audio = audio;
    }
}
