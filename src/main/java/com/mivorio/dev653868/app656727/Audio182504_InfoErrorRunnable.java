/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev653868.app656727;

import android.widget.Toast;

final class Audio182504_InfoErrorRunnable implements Runnable {
    final Audio182504 activity;

    Audio182504_InfoErrorRunnable(Audio182504 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
