/*
 * Shared helpers for AsyncTask-based track info lookups, with Params and Result chosen by each
 * subclass. readTags pulls four tags from a MediaMetadataRetriever, deliverTags passes them to
 * whichever callback the lookup was given, and metadataCallback adapts the four-tag Callback to an
 * InfoCallback.
 */
package com.mivorio.dev653868.app656727;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. The activities keep the running task only to cancel it; a
 * cancelled task calls no callback.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Tags of a track; each may be null.
     */
    interface Callback {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Hands the artist, album and year tags to an InfoCallback as TrackMetadata.
     */
    static Callback metadataCallback(final InfoCallback infoCallback) {
        return new Callback() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                // The title tag is dropped here, because TrackMetadata receives only the artist,
                // album and year.
                TrackMetadata metadata = new TrackMetadata();
                metadata.artist = artist;
                metadata.album = album;
                metadata.year = year;
                infoCallback.onInfoLoaded(metadata);
            }
        };
    }

    /**
     * Title, album, artist and year, in that order, from a retriever whose source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // An entry is null when the source lacks that tag, and deliverTags depends on this index
        // order.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * A TrackInfoOnUpdateCallback has no place for tags, so it gets TrackInfo.empty().
     */
    static void deliverTags(String[] tags, Callback callback, TrackInfoOnUpdateCallback updateCallback) {
        // A non-null callback takes precedence; otherwise updateCallback gets zeros, an empty
        // TrackInfo and a null argument, so callers must pass at least one of the two.
        if (callback != null) {
            callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        } else {
            updateCallback.onUpdate(0, 0, 0, 0, TrackInfo.empty(), null, 0);
        }
    }
}
