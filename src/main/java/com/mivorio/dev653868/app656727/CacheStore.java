/*
 * Contract for the per-URL records that downloads and screens update and read. Each setter changes
 * the record keyed by URL, the single StatusListener given to setStatusListener hears state
 * changes, and generatePath hands out unused paths under the cache directory.
 */
package com.mivorio.dev653868.app656727;

import com.mivorio.dev653868.app656727.CacheItem.CacheState;

/**
 * Download records kept per URL: the cached file's path, whether it is downloaded, its state and
 * its playback progress.
 */
public interface CacheStore {

    /**
     * Told about every state change of a record.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheState state);
    }

    /**
     * The record for the key, or a neutral one (not downloaded, NONE) when there is none.
     */
    CacheItem getItem(String key);
    String getCacheDirPath();
    void setStatusListener(StatusListener listener);
    void setProgress(String key, int progress);
    void setProgressState(String key, int progress, CacheState state);
    void setState(String key, CacheState state);
    void setFilePath(String key, String path);
    void setDownloaded(String key, boolean downloaded);
    /**
     * Unlike getItem, which returns a neutral record for a missing key, contains tells a missing
     * record apart from a stored one.
     */
    boolean contains(String key);
    /**
     * True when the record is marked downloaded.
     */
    boolean isCached(String key);
    CacheState getStatus(String key);
    String getFilePath(String key);
    String getFileName(String key);
    /**
     * A file path under getCacheDirPath() for the URL that no other record uses.
     */
    String generatePath(String url);
}
