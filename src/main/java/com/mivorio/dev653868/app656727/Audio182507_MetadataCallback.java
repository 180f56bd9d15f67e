/*
 * Receives the metadata lookup result for one item and copies it into Audio182507's track fields,
 * then refreshes the views and opens dialog 2. Title and description always come from the item;
 * artist, album and year come from the metadata when there is any.
 */
package com.mivorio.dev653868.app656727;

final class Audio182507_MetadataCallback implements InfoCallback {
	final Audio182507 audio;
	final AudioItem item;

	Audio182507_MetadataCallback(Audio182507 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata data) {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackTitle = item.title;
		// With null data, artist, album and year are cleared so values from an earlier track do
		// not show.
		if(data != null) {
			audio.trackArtist = data.artist;
			audio.trackAlbum = data.album;
			audio.trackYear = data.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The shoutcast field is emptied whether or not metadata arrived.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackState();
		audio.showingTrackInfo = true;
		audio.updateTrackViews();
		audio.showDialog(2);
	}
}
