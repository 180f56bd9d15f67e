/*
 * Serializable record for one URL: whether its download is complete, its state, file path and
 * progress. empty() gives the default record for a URL with nothing stored.
 */
package com.mivorio.dev653868.app656727;

import java.io.Serializable;

/**
 * One URL's record in a cache map.
 */
public class CacheItem implements Serializable {

    /**
     * Download states, and the play states the screens mark the rows with.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The file at filePath holds the whole download.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    String filePath = "";
    /**
     * Playback progress, 0 until a store sets it.
     */
    int progress;

    /**
     * A neutral record: not downloaded, state NONE, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
