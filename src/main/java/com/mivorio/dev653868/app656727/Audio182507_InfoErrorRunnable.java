/*
 * Closes dialog 3 on the Audio182507 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev653868.app656727;

import android.widget.Toast;

final class Audio182507_InfoErrorRunnable implements Runnable {
	final Audio182507 audio;

	Audio182507_InfoErrorRunnable(Audio182507 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
