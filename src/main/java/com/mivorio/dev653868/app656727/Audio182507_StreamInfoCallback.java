/*
 * Ties one item to a StreamInfoTask load, so the loaded result reaches Audio182507 paired with the
 * item that started the load. Errors never show anything; only some of them leave their message
 * behind.
 */
package com.mivorio.dev653868.app656727;

/**
 * Status page callback for one track. Results go to showTrackInfo for that item.
 */
final class Audio182507_StreamInfoCallback implements StreamInfoTask.LoadCallback {
	final Audio182507 audio;
	final AudioItem item;

	Audio182507_StreamInfoCallback(Audio182507 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		switch(code){
		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		}
	}
}
