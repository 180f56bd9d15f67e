/*
 * Receives tag metadata for one track and writes it into the activity's track info fields,
 * together with the track's own title and description. Once everything is set it refreshes the
 * views and opens the info dialog.
 */
package com.mivorio.dev653868.app656727;

final class Audio182504_MetadataCallback implements InfoCallback {
    final Audio182504 activity;
    final AudioItem audioItem;

    /**
     * The activity and item are fixed at construction, so a late result always describes the track
     * that was asked about.
     */
    Audio182504_MetadataCallback(Audio182504 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Closes dialog 3 and the progress indicator, fills the info fields, then opens dialog 2. Null
     * metadata leaves artist, album and year empty rather than null.
     */
    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        // The title always comes from the playlist item, never from the metadata, even when tags
        // are present.
        this.activity.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank here, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The pending lookup state is cleared only after the fields have been filled, just before
        // the dialog is shown.
        this.activity.resetTrackState();
        this.activity.showingTrackInfo = true;
        // Views refresh only after all fields and showingTrackInfo are set, so they read the new
        // values.
        this.activity.updateTrackViews();
        this.activity.showDialog(2);
    }
}
