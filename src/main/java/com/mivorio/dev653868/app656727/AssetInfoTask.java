/*
 * Reads the tags of one asset through MediaMetadataRetriever on a background thread, then passes
 * the resulting array, or one of four nulls when the read fails, to whichever of two callbacks the
 * task was built with.
 */
package com.mivorio.dev653868.app656727;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The descriptor is closed when done; an unreadable asset gives
 * null tags.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
    /**
     * Each constructor sets exactly one of these two fields. deliverTags always receives both, so
     * the unused one reaches it as null.
     */
    private final Callback callback;
    private final TrackInfoOnUpdateCallback updateCallback;

    AssetInfoTask(Callback callback) {
        this.callback = callback;
        this.updateCallback = null;
    }

    AssetInfoTask(TrackInfoOnUpdateCallback updateCallback) {
        this.callback = null;
        this.updateCallback = updateCallback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and the length select the asset's own byte range within the
            // descriptor it was opened from.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            // Release and close run after a success and after a failure alike. An IOException from
            // close is only printed and never reaches the callback.
            try {
                retriever.release();
                fd.close();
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
