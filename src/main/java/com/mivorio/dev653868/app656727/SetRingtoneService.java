/*
 * Runs on the IntentService worker. onHandleIntent reads the item, the asset folder and the sound
 * type from the extras. addToMediaStore opens the source through open, picks the shared folder
 * from the type, writes the bytes with copy and returns the new MediaStore row, and that row
 * becomes the default sound. Any exception in the chain only changes which broadcast goes out, so
 * callers learn the outcome solely from the RINGTONE_SET or ERROR action.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails. An asset is read from AUDIO_FOLDER in the assets, a path from the file
 * system and anything else through its URL.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev653868.app656727.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the track becomes the phone ringtone.
        final int type = intent.getIntExtra("com.mivorio.dev653868.app656727.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.mivorio.dev653868.app656727.SetRingtoneService.RINGTONE_SET";
        // Catching Exception rather than only IOException also turns other failures into the ERROR
        // broadcast, such as a NullPointerException when the AUDIO_ITEM extra is missing.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, folder, type));
        } catch (Exception e) {
            action = "com.mivorio.dev653868.app656727.SetRingtoneService.ERROR";
        }
        final Intent bcastIntent = new Intent(action);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(bcastIntent);
    }

    /**
     * Returns the new MediaStore entry. From Android 10 the file is written through the entry;
     * before that it is written to the folder and registered by its path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The source is opened before any row or file exists, so a missing source fails before
        // anything is written; copy is what closes it.
        final InputStream in = open(item, folder);
        // The display name is the last path segment of item.uri, e.g. "sounds/sunrise.ogg" gives
        // "sunrise.ogg".
        final String name = new File(item.uri).getName();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // An unknown extension gives null here; audio/mpeg is used in its place below.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Any type other than notification or alarm, the combined TYPE_ALL included, goes to the
        // Ringtones folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true only for the three single types; for a value such
        // as TYPE_ALL all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        Uri uri;
        // With scoped storage from Android 10, the row is inserted first with RELATIVE_PATH and
        // MediaStore places the file; the bytes are then streamed into the row's output stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("MediaStore refused " + name);
            // copy closes both streams, so the file content is complete once this returns.
            copy(in, resolver.openOutputStream(uri));
        } else {
            // A file with the same name is truncated and rewritten, so setting sunrise.ogg twice
            // reuses the same file in the folder.
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
            // below throws instead.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath chooses between the internal and external audio tables from the
            // path.
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A track set before has a row for this path already.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // Because the old row is deleted and a new one inserted, the returned Uri differs each
            // time the same file is set again.
            uri = resolver.insert(table, values);
            if (uri == null) throw new IOException("MediaStore refused " + name);
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads item.uri from the asset root; otherwise folder "audio"
            // with uri "sunrise.ogg" opens "audio/sunrise.ogg".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // A leading slash marks an absolute file path. Anything else goes to java.net.URL, which
        // throws MalformedURLException, an IOException, for a scheme it has no handler for.
        if (item.uri.startsWith("/")) return new FileInputStream(item.uri);
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until end of stream, then closes both streams whether or not the copy
     * succeeded; callers pass ownership of both streams to this method.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
