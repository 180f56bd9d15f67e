/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome by broadcast. LOAD reads a
 * file through a PlaylistLoader, EXPAND builds a new playlist from the static current playlist
 * plus four resource arrays and may then save it, and SAVE writes the current playlist. Each of
 * these actions records a PlaylistStatus both in a field and in private shared preferences, so the
 * static query methods can read progress from any context. CANCEL is acted on in onStartCommand on
 * the main thread, before it is queued, and flags the running loader and expander.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The status, loader, expander and cancel fields are volatile because onStartCommand and onDestroy
 * touch them on the main thread while onHandleIntent runs on the worker thread.
 */
public class Audio182506_PlaylistManager extends IntentService {
    /**
     * The status is kept under this preferences name, so it outlives the service instance and the
     * static getters still see the last outcome after the service stops.
     */
    private static final String PREFERENCE_KEY = "com.mivorio.dev653868.app656727.Audio182506.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status; broadcastError reads it for its STATUS extra, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the latest load or save, replaced on each call; onDestroy and CANCEL mark
     * whichever one is here as cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL on the main thread; LOAD checks it after loading, and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all service instances: a successful load or expansion and setCurrentPlaylist
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio182506_PlaylistManager() {
        super("Audio182506_PlaylistManager");
    }


    // Loads the playlist saved under the given filename. Returns null if it
    // could not be read or is older than maxAge (when maxAge > 0). The outcome
    // is recorded as the service status.

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader per load, stored in the field so a CANCEL or onDestroy arriving during the
        // read marks this one.
        store = new Playlist.PlaylistLoader();
        try {
            // Taken before the read, so the age is measured from when loading began.
            long currentTime = System.currentTimeMillis();

            store.load(this, filename);
            // A cancelled store sets no status here, so it stays LOADING as set by the caller.
            if(store.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(store.hasFailed() || store.isCancelled())
                return null;

            long fileAge = (currentTime - store.timestamp);
            // A negative age (modification time in the future) counts as stale, and maxAge <=
            // 0 turns the check off. With the one-day default, a file last modified 25
            // hours ago is 90000000 ms old, which is over the limit, so the status becomes
            // STALE and null is returned.
            if(maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                setStatus(PlaylistStatus.STALE);
            else {
                // A playlist is built only for a file that passed the age check; a stale file
                // yields null.
                playlist = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. Values are written by setStatus
     * as enum names, so valueOf maps them back; a string that is not a constant name would throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it returns early after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename if there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and goes into the field, but onDestroy leaves it
            // running while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            try {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent msg = new Intent();
                msg.setAction("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(msg);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit writes the preferences synchronously, so a getStatus
     * call in another context sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String target) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS", status.name());
        if(null != filename)
            msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", filename);
        if(null != target)
            msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.PLAYLIST_ID", target);
        sendBroadcast(msg);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both isLoading and isSaving, so a caller polling either one
     * sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; pending or running loads and expansions are
        // cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if(store != null && (store.isPending() || store.isRunning()))
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the intent now being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(store != null)
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, so CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is read, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips the load and reports ERROR_LOADING.
                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and the current playlist is kept.
                    if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success; the status stays FRESH
                        // as set in loadPlaylist.
                        currentPlaylist = playlist;
                        msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(msg);
                    }
                    else{
                        Intent msg = new Intent();

                        msg.setAction("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(msg);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String originalId = playlist.id;
                    // Each ID defaults to 0 when the extra is absent; getStringArray throws
                    // Resources.NotFoundException for an ID that names no string array.
                    int filesId = intent.getIntExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFile = intent.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so with the flag set but no filename doSave is
                    // true and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = (!"".equals(saveFile) && intent.getBooleanExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expanded = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if(playlist != null){
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its playback settings so the expanded playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            expander.sourceType = playlist.sourceType;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ordering = playlist.ordering;
                            expander.sourceUrl = playlist.sourceUrl;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expansion is reported even if a result was produced. A
                    // cancel before expanding was reported above.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                    }
                    else if((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if(expanded != null) {
                        // EXPANDED is broadcast before any save; savePlaylist then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        // Receivers get the expanded playlist's id here, while the error
                        // broadcasts carry the id read before expanding.
                        msg.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(msg);
                        if(doSave)
                            savePlaylist(expanded, saveFile);
                    }
                    else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            }
            else if("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.mivorio.dev653868.app656727.Audio182506.PlaylistManager.action.CANCEL".equals(action)) {
                // This action is handled in onStartCommand(), which cancels
                // the running work and stops the service.
            }
        }
    }
}
