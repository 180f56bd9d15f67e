/*
 * Fills Audio182507's track info fields from the item alone, with artist, album, year and
 * shoutcast text emptied, and then opens dialog 2.
 */
package com.mivorio.dev653868.app656727;

final class Audio182507_ItemInfoRunnable implements Runnable {
	final Audio182507 audio;
	final AudioItem item;

	Audio182507_ItemInfoRunnable(Audio182507 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.updateTrackViews();
		// Only the item's title and description carry over; nothing is looked up.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
