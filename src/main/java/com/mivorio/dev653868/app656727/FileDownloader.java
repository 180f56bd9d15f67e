/*
 * Downloads one URL to a file per queued intent and reports each outcome as a broadcast.
 * onStartCommand runs on the main thread and may raise cancelled for the URI held in currentUri.
 * onHandleIntent, on the single worker thread, resets both for each request and checks the flag
 * between buffer reads. Requests carry FROM_URI and TO_PATH, with optional ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES and AUTOPLAY.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL for the running download's URI is
 * taken in onStartCommand, so it is seen while the worker is busy.
 */
public class FileDownloader extends IntentService {

    /**
     * Read on the main thread and written on the worker, hence volatile; null between downloads.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL takes effect here at once. It still goes through the queue, where it does nothing,
     * so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.mivorio.dev653868.app656727.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FROM_URI");
            // Matching against currentUri means a CANCEL for a download that is queued but not yet
            // started has no effect, because cancelled is reset to false when that download
            // begins.
            if (fromUri != null && fromUri.equals(currentUri)) cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev653868.app656727.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        final String fromUri = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.ACCEPT_HEADER");
        final ArrayList<String> refused = intent.getStringArrayListExtra(
                "com.mivorio.dev653868.app656727.extra.UNACCEPTABLE_MIME_TYPES");
        currentUri = fromUri;
        // Reset for each request so that a cancel aimed at the previous download does not stop
        // this one.
        cancelled = false;
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any status other than 200, even 204 or 206, counts as failure and reaches the ERROR
            // broadcast through the catch.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + fromUri);
            final String type = connection.getContentType();
            // The match is by prefix and case-sensitive: a refused entry "audio/x-" rejects
            // "audio/x-mpegurl; charset=utf-8".
            if (type != null && refused != null) {
                for (String refusedType : refused) {
                    if (type.startsWith(refusedType)) throw new IOException("Unacceptable content type " + type);
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // response yields ERROR with no DOWNLOADING before it.
            broadcast("DOWNLOADING", fromUri, intent);
            file.getParentFile().mkdirs();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer, but a read that is waiting on the stream still blocks until it
                // returns.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The finally closes both streams even when a read or write throws, and the
                // exception then goes on to the outer catch.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", fromUri, intent);
            } else {
                broadcast("DOWNLOADED", fromUri, intent);
            }
        } catch (IOException e) {
            // Any IOException, including the HTTP and content-type rejections, deletes whatever
            // was written; this broadcast carries the message but not TO_PATH or AUTOPLAY.
            file.delete();
            final Intent bcastIntent = new Intent("com.mivorio.dev653868.app656727.FileDownloader.broadcast.ERROR");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", fromUri);
            bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(bcastIntent);
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared so that a CANCEL arriving after this download ends matches nothing.
            currentUri = null;
        }
    }

    /**
     * Sends FileDownloader.broadcast.(name) with FROM_URI, and the request's TO_PATH and AUTOPLAY.
     */
    private void broadcast(String name, String fromUri, Intent request) {
        final Intent bcastIntent = new Intent("com.mivorio.dev653868.app656727.FileDownloader.broadcast." + name);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.TO_PATH",
                request.getStringExtra("com.mivorio.dev653868.app656727.extra.TO_PATH"));
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY",
                request.getBooleanExtra("com.mivorio.dev653868.app656727.extra.AUTOPLAY", false));
        sendBroadcast(bcastIntent);
    }
}
