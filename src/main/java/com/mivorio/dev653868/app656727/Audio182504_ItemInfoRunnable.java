/*
 * Fills the activity's track info fields from one AudioItem alone, with no tag data. It removes
 * dialog 3, hides the refresh progress, and then shows dialog 2 for that item.
 */
package com.mivorio.dev653868.app656727;

final class Audio182504_ItemInfoRunnable implements Runnable {
    final Audio182504 activity;
    final AudioItem audioItem;

    Audio182504_ItemInfoRunnable(Audio182504 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and stream text are blanked, so nothing from a previously shown
        // track stays in the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackViews();
        this.activity.resetTrackState();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
