/*
 * Counterpart of the loader. It takes the AudioCacheMap from the AUDIO_CACHE extra, serializes its
 * records into the app-private file named by FILENAME, and broadcasts the outcome together with
 * the file name so the sender can match the answer to its request.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the cache map it is given to an app-private file and broadcasts SAVED, or ERROR when the
 * file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev653868.app656727.extra.AUDIO_CACHE");
        String action = "com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                // A plain HashMap copy is written, and the loader only needs a Map back. Every
                // CacheItem must be serializable; otherwise writeObject throws and ERROR is sent.
                out.writeObject(new HashMap<>(map.items));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            action = "com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent bcastIntent = new Intent(action);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FILENAME", fileName);
        sendBroadcast(bcastIntent);
    }
}
