package com.mivorio.dev653868.app656727;

import android.widget.Toast;

final class Audio182506_InfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG; no track info dialog is shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio182506 audio;

    Audio182506_InfoErrorRunnable(Audio182506 audio182506)
    {
        audio = audio182506;
    }
}
