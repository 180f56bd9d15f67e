/*
 * doInBackground points a MediaMetadataRetriever at the first URL and reads the tags through
 * readTags. onPostExecute passes the resulting array to deliverTags, together with whichever
 * callback this task was built with. The other callback is null.
 */
package com.mivorio.dev653868.app656727;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. An unreadable track gives null tags.
 */
class TrackInfoStreamTask extends InfoTask<String, String[]> {
    private final Callback callback;
    private final TrackInfoOnUpdateCallback updateCallback;

    TrackInfoStreamTask(Callback callback) {
        this.callback = callback;
        // Exactly one of the two callbacks is non-null, depending on which constructor was used.
        this.updateCallback = null;
    }

    TrackInfoStreamTask(TrackInfoOnUpdateCallback updateCallback) {
        this.callback = null;
        this.updateCallback = updateCallback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                // release is declared to throw IOException, hence the catch; it runs whether or
                // not the tags were read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags, callback, updateCallback);
    }
}
