/*
 * Passes a stream info result for one track on to the activity's showTrackInfo. When the lookup
 * fails, it may keep the returned HTML in the activity.
 */
package com.mivorio.dev653868.app656727;

/**
 * Load callback tied to one track; on success it shows that track's info.
 */
final class Audio182504_StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio182504 activity;
    final AudioItem audioItem;

    Audio182504_StreamInfoCallback(Audio182504 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // The item bound at construction goes along with the result, so the dialog names the track
        // the lookup was started for.
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // dropped.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
