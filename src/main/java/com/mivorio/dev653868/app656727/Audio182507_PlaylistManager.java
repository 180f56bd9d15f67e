/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request intent at a
 * time, and reports each outcome by broadcast. Each step writes a PlaylistStatus to this field and
 * to SharedPreferences, so other components can poll it through readStatus and the
 * isLoading/isSaving/isExpanding helpers. A loaded or expanded playlist is published through a
 * static field, and EXPAND works on that field, so it needs an earlier successful LOAD. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which sets flags and marks the loader
 * or expander cancelled; the worker checks these after loading or expanding.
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

public class Audio182507_PlaylistManager extends IntentService {

    /*
    * Actions handled by the service
    */
    public static final String ACTION_CANCEL = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.action.CANCEL";
    /**
     * Needs EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS; the result comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.action.SAVE";
    /**
     * Reads the four *_RES_ID extras as string-array resource ids, plus EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING when the result should also be saved.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.action.EXPAND";
    /*
    * Broadcasts sent by the service
    */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME, so a receiver can tell a stale file from a missing
     * or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when the
     * caller of broadcastError passes them.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev653868.app656727.Audio182507.PlaylistManager.broadcast.ERROR";
    /*
    * Extras to be passed into or out of an intent
    */
    public static final String EXTRA_FILENAME = "com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; zero or a negative value turns the age check in loadPlaylist off, and a
     * missing extra defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653868.app656727.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653868.app656727.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653868.app656727.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653868.app656727.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653868.app656727.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653868.app656727.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653868.app656727.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Default keys to be used to store global values within shared preferences
     */
    public static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced on a successful load or
     * expansion and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile makes each
     * write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and read by the worker; the shown code never
     * sets it back to false.
     */
    private volatile boolean cancelled;

    public Audio182507_PlaylistManager() {
        super("Audio182507_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @SuppressWarnings({"deprecation", "UnusedDeclaration"})
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled, the status stays LOADING; if it fails without
            // throwing, it is ERROR_LOADING. Null is returned either way.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageInMillis = now - loader.timestamp;
                if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev653868.app656727.Audio182507.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Saving needs a non-null playlist and a non-empty filename; a failed check or an IOException
     * both end in ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && ((filename != null) && (!filename.equals("")))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                /*
                 * Broadcast that a playlist has been saved
                 */
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
                // Returning here keeps a successful save out of the error path below.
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
     * Save the service's status in shared preferences for later retrieval
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        /*
         * Set the status locally
         */
        this.status = status;
        // commit writes synchronously, so the new status is in preferences before any broadcast
        // that follows, and a receiver calling readStatus sees it.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653868.app656727.Audio182507.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     *
     * @param filename optional, to be used for loading or saving, null if not required
     * @param playlistId optional, to be used when expanding, null if not required
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the current field, so callers must call setStatus before
        // this method for the broadcast to carry the right reason.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(i);
    }

    /**
     * Readers may use the following functions to help determine whether the service is currently in the given state
     */
    static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand that is already running; the intent is still passed on to super and
        // queued, and onHandleIntent then does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save that is under way is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE requests run in the order
        // they were sent and never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                /*
                 * Load
                 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to DateUtils.DAY_IN_MILLIS, so a playlist older than
                // a day is reported as STALE.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default to 24 hours old
                if ((filename != null) && (!filename.equals(""))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    Intent i;
                    // Cancellation is checked first, so a playlist that finished loading after a
                    // cancel is dropped and never published.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            /*
                             * Save a reference to the loaded playlist locally for access by an activity or fragment
                             */
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static reference is set before sendBroadcast, so a receiver
                            // calling getLoadedPlaylist already gets this playlist.
                            Audio182507_PlaylistManager.setLoadedPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /*
                 * Expand
                 */
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing id extra reads as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes its id and title from the current playlist, and
                            // the remaining metadata is copied below, so only the tracks change.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            String[] files = res.getStringArray(playlistFilesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Working on a local keeps this thread on one expander even if the
                            // field is read or cancelled from the main thread meanwhile.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = currentPlaylist.author;
                            currentExpander.description = currentPlaylist.description;
                            currentExpander.imageUrl = currentPlaylist.imageUrl;
                            currentExpander.category = currentPlaylist.category;

                            // The four arrays are passed as read, with no check here that their
                            // lengths match; that is left to addTracks.
                            expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This is checked after building because onStartCommand or onDestroy may
                    // cancel the expander while tracks are being added. A cancel before
                    // expanding was reported above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    }
                    else if ((expander != null) && expander.isCancelled()) {
                        // A cancel that landed during addTracks or build is reported here, and the
                        // expanded playlist is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast; a save that follows moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            /*
                             * Save a local reference to the current playlist for access by an activity or fragment
                             */
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static reference before broadcasting lets receivers
                            // read the expanded playlist at once.
                            Audio182507_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers always get that broadcast before PLAYLIST_SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND with no loaded playlist fails at once, and the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no loaded playlist or no filename it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                /*
                 * Save
                 */
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
