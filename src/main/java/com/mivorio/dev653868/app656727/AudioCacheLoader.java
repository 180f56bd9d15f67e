/*
 * Runs on the IntentService worker thread and handles one intent at a time. It reads the
 * serialized map named by the FILENAME extra and answers with a broadcast that carries the same
 * file name and an AudioCacheMap, so receivers can tell which cache file the answer is for. Both
 * LOADED and ERROR carry the map.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a cache map from an app-private file and broadcasts it with LOADED. A file that does not
 * exist yet (first run) gives an empty map; any other failure sends ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();
        String action = "com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.LOADED";
        try {
            // openFileInput throws FileNotFoundException when the file is absent, which is the
            // first-run case caught below.
            ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
            try {
                // At run time the cast checks only that the object is a Map; its key and value
                // types are not checked here.
                map.items.putAll((Map<String, CacheItem>) in.readObject());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the empty map is loaded.
        } catch (Exception e) {
            // The broadcast still follows, with the map as far as it was filled.
            action = "com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent bcastIntent = new Intent(action);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FILENAME", fileName);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.AUDIO_CACHE", map);
        sendBroadcast(bcastIntent);
    }
}
