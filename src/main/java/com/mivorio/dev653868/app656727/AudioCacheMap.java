/*
 * Keeps one CacheItem per URL. Setters create a record on first use through obtain, while getters
 * never create one and fall back to CacheItem.empty(). Only setState and setProgressState report
 * to the status listener, so changes to progress, path and the downloaded flag stay silent.
 * generatePath names new files under the external cache's audio folder and avoids paths that other
 * URLs already hold.
 */
package com.mivorio.dev653868.app656727;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev653868.app656727.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download records of one cache file, keyed by URL. It travels to the saver and back from the
 * loader as a parcel; the status listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * One shared instance created at class load; it starts empty.
     */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    /**
     * Concurrent, because the screens' cache tasks update records off the main thread.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * When null, status changes go unreported.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * The record for the key, created when missing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheState state) {
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Handing back a fallback item instead of null lets isCached, getStatus and getFilePath
        // read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The audio folder in the app's external cache directory.
     */
    @Override
    public String getCacheDirPath() {
        // Needs NetworkUtils.appContext to be set before the first call.
        return new File(NetworkUtils.appContext.getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    @Override
    public void setProgressState(String key, int progress, CacheState state) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.state = state;
        notifyStatus(key, state);
    }

    @Override
    public void setState(String key, CacheState state) {
        obtain(key).state = state;
        notifyStatus(key, state);
    }

    @Override
    public void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    @Override
    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // The last segment of the recorded path, so /x/audio/ab-song.mp3 gives ab-song.mp3.
        return new File(getFilePath(key)).getName();
    }

    /**
     * The URL's hash followed by its last path segment, for example
     * http://host/a/song1.mp3 gives "1f2e3d4c-song1.mp3". A number is added while another record
     * holds that path.
     */
    @Override
    public String generatePath(String url) {
        // Everything except letters, digits, dot, underscore and hyphen becomes an underscore, so
        // "my song?.mp3" gives "my_song_.mp3". A URL that ends in a slash gives an empty name,
        // which leaves only the hash and a hyphen.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // hashCode may be negative; toHexString prints its unsigned bits, so the prefix has at
        // most eight hex digits and no sign.
        String base = new File(getCacheDirPath(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
        String path = base;
        // The counter is added to the whole base each time, so the candidates run base, base-1,
        // base-2. A record under the same URL never blocks its own path, so generating again for a
        // URL can return the path it already holds.
        for (int n = 1; isPathTaken(url, path); n++) {
            path = base + "-" + n;
        }
        return path;
    }

    private boolean isPathTaken(String url, String path) {
        // Scans every record on each call, so each extra candidate costs another full pass.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().filePath)) return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so that CREATOR knows how many records to read.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            // Every record needs a non-null state here. CREATOR restores it with valueOf, which
            // needs the exact constant name.
            dest.writeString(item.state.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads each field in the order writeToParcel writes it; obtain adds every record to
            // the new map.
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(source.readString());
                item.downloaded = source.readInt() != 0;
                item.state = CacheState.valueOf(source.readString());
                item.filePath = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
