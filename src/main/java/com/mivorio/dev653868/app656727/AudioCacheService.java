/*
 * Android service that holds a map of audio cache entries keyed by URL, answers CacheStore calls
 * by delegating to that map, and drives three helper services by intent: FileDownloader fetches
 * files, AudioCacheSaver writes the map to a named file and AudioCacheLoader reads one back. Each
 * helper reports through broadcasts that the inner receivers registered in onCreate turn into map
 * updates and AudioCache broadcasts. Every status change in the map is rebroadcast as
 * STATUS_CHANGE and passed on to an optional listener. Switching caches is a two-step sequence:
 * the loaded file is saved, and the pending file is loaded once the saver reports back. onDestroy
 * unregisters the receivers and starts a final save before the map is dropped.
 */
package com.mivorio.dev653868.app656727;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev653868.app656727.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the map held in cache, so clients can bind to the service
 * and use it like the map itself.
 */
public class AudioCacheService extends Service implements CacheStore {

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set and cleared alongside savingFileName.
     */
    private boolean saving;
    /**
     * Name of the save in flight, or "" when none. Saver broadcasts for any other name are
     * ignored, and a second save to the same name is skipped while this one runs.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, or "" when none; it plays the same role for loader broadcasts
     * that savingFileName plays for saver broadcasts.
     */
    private String loadingFileName;
    /**
     * Set only when the loader reports LOADED. While it is "", switchCache loads directly and
     * onDestroy saves nothing.
     */
    private String loadedFileName = "";
    /**
     * Cache file that switchCache asked for while another file was loaded. The saver receiver
     * loads it once the save of loadedFileName finishes, whatever the outcome of that save.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Replaced by the map carried in each LOADED broadcast and set to null in onDestroy; the
     * delegating methods below return neutral values while it is null.
     */
    private CacheStore cache = new AudioCacheMap();
    private StatusListener statusListener;
    private final Handler handler = new Handler();
    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        // A null map, or the AudioCacheMap.DEFAULT_CACHE instance, is replaced with a new map, so
        // this service never writes into DEFAULT_CACHE.
        if(cache == null || cache == AudioCacheMap.DEFAULT_CACHE)
            cache = new AudioCacheMap();
        // This wrapper both broadcasts and forwards each change to statusListener. The loader
        // receiver installs the same wrapper again, because a LOADED broadcast replaces cache with
        // a different object.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String file, final CacheState state) {
                broadcastStatus(file, state);
                if(statusListener != null) statusListener.onStatusChanged(file, state);
            }
        });
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field, so the two methods stay paired.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app656727.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev653868.app656727.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev653868.app656727.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653868.app656727.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // Save and load tracking starts empty, so the first request for any file name is
            // accepted.
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }
    private void registerAppReceiver(BroadcastReceiver receiver,
                                     IntentFilter filter) {
        // From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it. Older releases use the two-argument
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        // The receivers are removed first, so the outcome of the final save below is never handled
        // by this instance.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save must run before cache is nulled, because startSaving does nothing when
        // cache is null. savingFileName was just reset to "", so the duplicate check cannot block
        // this save.
        startSaving(loadedFileName);
        // Detaching the wrapper stops the map from calling broadcastStatus on a destroyed service.
        if(cache != null) cache.setStatusListener(null);
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up; the work happens in onCreate.
        if(action.equals("com.mivorio.dev653868.app656727.AudioCache.action.START")) {}
        else if(action.equals(
                "com.mivorio.dev653868.app656727.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev653868.app656727.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            // LOAD_CACHE below uses the same default, so a save and a load without names refer to
            // the same file.
            if(filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev653868.app656727_cache.dat";
            }
            startSaving(filename);
        }
        else if(action.equals(
                "com.mivorio.dev653868.app656727.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.mivorio.dev653868.app656727.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev653868.app656727_cache.dat";
            }
            startLoading(filename);
        }
        else if(action.equals(
                "com.mivorio.dev653868.app656727.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals(
                "com.mivorio.dev653868.app656727.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra(
                    "com.mivorio.dev653868.app656727.extra.FROM_URI");
            // Both flags default to false when the extra is absent. The boolean result of download
            // is discarded here.
            final boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.dev653868.app656727.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.mivorio.dev653868.app656727.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        }
        else if(action.equals(
                "com.mivorio.dev653868.app656727.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra(
                    "com.mivorio.dev653868.app656727.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // another intent arrives.
        return Service.START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    //CacheStore methods
    @Override
    public final CacheItem getItem(String key) {
        // Every delegating method falls back when cache is null, as after onDestroy: an empty
        // item, "", false or CacheState.NONE.
        if(cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }
    @Override
    public final String getCacheDirPath() {
        if(cache != null) return cache.getCacheDirPath();
        return "";
    }
    @Override
    public final void setStatusListener(StatusListener listener) {
        // The listener is kept on the service, not passed to the map. Handing it to the map would
        // replace the wrapper that also sends STATUS_CHANGE broadcasts.
        statusListener = listener;
    }
    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null) cache.setProgress(key, progress);
    }
    @Override
    public final void setProgressState(String key, int progress,
                                       CacheState state) {
        if(cache != null) cache.setProgressState(key, progress, state);
    }
    @Override
    public final void setState(String key, CacheState state) {
        if(cache != null) cache.setState(key, state);
    }
    @Override
    public final void setFilePath(String key, String path) {
        if(cache != null) cache.setFilePath(key, path);
    }
    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(cache != null) cache.setDownloaded(key, downloaded);
    }
    /**
     * Returns true when the file is already present or a download was started. It returns false,
     * without changing any state, when the map is null, the URL is null or empty, or the device is
     * offline. Example: with overwrite false and the URL cached at an existing path, the entry is
     * marked READY and ALREADY_IN_CACHE is broadcast. With overwrite true, or with the cached file
     * missing from disk, control falls through to a fresh download.
     */
    public final boolean download(String url, boolean overwrite,
                                  boolean autoplay) {
        if(cache != null && (url != null && url.length() > 0)) {
            if(!overwrite && cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                if((new File(path)).exists()) {
                    cache.setState(url, CacheState.READY);
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(
                            "com.mivorio.dev653868.app656727.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(
                            "com.mivorio.dev653868.app656727.extra.FROM_URI",
                            url);
                    bcastIntent.putExtra(
                            "com.mivorio.dev653868.app656727.extra.TO_PATH",
                            path);
                    bcastIntent.putExtra(
                            "com.mivorio.dev653868.app656727.extra.AUTOPLAY",
                            autoplay);
                    sendBroadcast(bcastIntent);
                    return true;
                }
            }
            // Offline requests leave the entry unchanged, so it is neither QUEUED nor given a new
            // path.
            if(NetworkUtils.isOnline()) {
                // The entry stays QUEUED until FileDownloader broadcasts DOWNLOADING.
                cache.setState(url, CacheState.QUEUED);
                (new File(cache.getCacheDirPath())).mkdirs();
                // Each download gets a newly generated path, stored before the intent is built.
                // The TO_PATH sent to the downloader is read back from the map, so the two always
                // agree.
                String path = cache.generatePath(url);
                cache.setFilePath(url, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.TO_PATH", cache.getFilePath(url));
                intent.putExtra("com.mivorio.dev653868.app656727.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(
                        "com.mivorio.dev653868.app656727.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.mivorio.dev653868.app656727.extra.OVERWRITE", false);
                final ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.dev653868.app656727.extra.UNACCEPTABLE_MIME_TYPES",
                        types);
                startService(intent);
                return true;
            }
        }
        return false;
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for saver and loader
     * errors, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "com.mivorio.dev653868.app656727.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FILE", "");
        sendBroadcast(bcastIntent);
    }
    /**
     * The state travels as its name() string, not as the enum value.
     */
    final void broadcastStatus(final String file,
                               final CacheState state) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "com.mivorio.dev653868.app656727.AudioCache.broadcast.STATUS_CHANGE");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.STATUS",
                state.name());
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FILE",
                file);
        sendBroadcast(bcastIntent);
    }
    @Override
    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }
    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }
    @Override
    public final CacheState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheState.NONE;
    }
    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }
    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }
    @Override
    public final String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }
    /**
     * Starts the loader service for the given cache file unless that file
     * is already being loaded.
     *
     * @param fileName  Name of file to load into memory.
     */
    final void startLoading(String fileName) {
        // Null or empty names, or a null map, start nothing. A name equal to the load in flight is
        // ignored, so repeated requests do not start duplicate loaders.
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.FILENAME",
                        fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // Loading the pending file directly fulfils that request; clearing it stops the
                // saver receiver from loading it a second time.
                if(fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }
    /**
     * Starts the saver service for the current cache map unless that file
     * is already being saved.
     *
     * @param fileName  Name of file to which a cache item map will be
     *                  saved.
     */
    private void startSaving(String fileName) {
        // The same guards as startLoading apply, keyed on savingFileName. The cast relies on cache
        // being an AudioCacheMap, which holds for every value assigned to it in this class.
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(savingFileName)) {
                final Intent intent =
                        new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.AUDIO_CACHE",
                        (AudioCacheMap)cache);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.FILENAME",
                        fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }
    /**
     * Switch current cache map with another saved cache map. If a map is
     * loaded, it is saved first and the other map is loaded once saving
     * ends. If no map is loaded, the other map is loaded directly.
     *
     * @param cacheName The cache file name to switch to.
     */
    public final void switchCache(String cacheName) {
        // Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves
        // "a.dat"; the saver receiver then loads "b.dat". switchCache("a.dat") only clears any
        // pending switch. Because loadedFileName is set only on LOADED, requests made before the
        // first load completes go straight to startLoading.
        if(cacheName.length() > 0) {
            if(loadedFileName != null && loadedFileName.length() != 0) {
                if(!cacheName.equals(loadedFileName)) {
                    pendingFileName = cacheName;
                    startSaving(loadedFileName);
                }
                else pendingFileName = "";
            }
            else startLoading(cacheName);
        }
    }
    /**
     * Only an entry in DOWNLOADING sends CANCEL to FileDownloader. The entry becomes CANCELLED
     * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if(cache != null && (fromUri != null && fromUri.length() > 0)) {
            final CacheState state = cache.getStatus(fromUri);
            if (state == CacheState.QUEUED) {

            } else if (state == CacheState.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.mivorio.dev653868.app656727.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev653868.app656727.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }
    /**
     * Returns true once the map, a non-empty URI, a network connection and a cached entry are all
     * present, even when the stored path is empty and nothing is deleted. Otherwise it returns
     * false. Deletion runs through FileDeleteTask, and the map is updated in its callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if(cache != null && (uri != null && uri.length() > 0) &&
                NetworkUtils.isOnline() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if(path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(final boolean deleted) {
                            // On success the entry stays in the map but is marked not downloaded
                            // and READY, and DELETED carries both the URI and the removed path.
                            if (deleted) {
                                cache.setDownloaded(uri, false);
                                cache.setState(uri, CacheState.READY);
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(
                                        "com.mivorio.dev653868.app656727.AudioCache.broadcast.DELETED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bcastIntent.putExtra(
                                        "com.mivorio.dev653868.app656727.extra.FROM_URI", uri);
                                bcastIntent.putExtra(
                                        "com.mivorio.dev653868.app656727.extra.TO_PATH", path);
                                sendBroadcast(bcastIntent);
                            }
                            else {
                                // On failure the map is left unchanged, and the ERROR broadcast
                                // carries a localized message that includes the path.
                                final String message = getString(
                                        R.string.unable_to_delete_file, path);
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction(
                                        "com.mivorio.dev653868.app656727.AudioCache.broadcast.ERROR");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bcastIntent.putExtra(
                                        "com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE", message);
                                bcastIntent.putExtra(
                                        "com.mivorio.dev653868.app656727.extra.FILE", uri);
                                sendBroadcast(bcastIntent);
                            }
                        }
                    };
                    new FileDeleteTask(callback).execute(path);
                }
                else {
                    // File does NOT exist
                    cache.setDownloaded(uri, false);
                    // A file already gone from disk gets the same map updates as a successful
                    // delete, applied at once and without a DELETED broadcast.
                    cache.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        else return false;
    }
    /**
     * Shared by the saver and loader receivers; it reports the cache file name, not a URL.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "com.mivorio.dev653868.app656727.AudioCache.broadcast.CANCELLED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev653868.app656727.extra.FILENAME",
                fileName);
        sendBroadcast(bcastIntent);
    }
    /**
     * Turns FileDownloader broadcasts into map states and AudioCache broadcasts. URLs that are not
     * keys in the map are ignored. cache is used without a null check here; onDestroy unregisters
     * this receiver before setting cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653868.app656727.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (cache.contains(fromUrl)) {
                        final String toPath = intent.getStringExtra(
                                "com.mivorio.dev653868.app656727.extra.TO_PATH");
                        cache.setState(fromUrl, CacheState.DOWNLOADING);
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "com.mivorio.dev653868.app656727.AudioCache.broadcast.DOWNLOADING");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(
                                "com.mivorio.dev653868.app656727.extra.FROM_URI", fromUrl);
                        bcastIntent.putExtra(
                                "com.mivorio.dev653868.app656727.extra.TO_PATH", toPath);
                        sendBroadcast(bcastIntent);
                    }
                }
            }
            // This begins a new if chain instead of an else-if, but the actions are distinct, so
            // only one branch runs per broadcast.
            if ("com.mivorio.dev653868.app656727.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (cache.contains(fromUrl)) {
                        final String toPath = intent.getStringExtra(
                                "com.mivorio.dev653868.app656727.extra.TO_PATH");
                        // The downloaded flag is set together with the DOWNLOADED state. AUTOPLAY
                        // is copied unchanged from the downloader's broadcast into the outgoing
                        // one.
                        cache.setDownloaded(fromUrl, true);
                        cache.setState(fromUrl, CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev653868.app656727.extra.AUTOPLAY",
                                false);
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "com.mivorio.dev653868.app656727.AudioCache.broadcast.DOWNLOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(
                                "com.mivorio.dev653868.app656727.extra.FROM_URI", fromUrl);
                        bcastIntent.putExtra(
                                "com.mivorio.dev653868.app656727.extra.TO_PATH", toPath);
                        bcastIntent.putExtra(
                                "com.mivorio.dev653868.app656727.extra.AUTOPLAY", autoplay);
                        sendBroadcast(bcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev653868.app656727.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (cache.contains(fromUrl)) {
                        // A cancel only updates the map state; no AudioCache broadcast is sent
                        // from here beyond the STATUS_CHANGE that the map's listener produces.
                        cache.setState(fromUrl, CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.mivorio.dev653868.app656727.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (cache.contains(fromUrl)) {
                        // The ERROR state is recorded whether or not a message came with the
                        // broadcast.
                        cache.setState(fromUrl, CacheState.ERROR);
                        final String error = intent.getStringExtra(
                                "com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the URI in the FILE extra.
                        // Without one, a generic error with an empty FILE is sent.
                        if(error != null && error.length() > 0) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "com.mivorio.dev653868.app656727.AudioCache.broadcast.ERROR");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(
                                    "com.mivorio.dev653868.app656727.extra.ERROR_MESSAGE", error);
                            bcastIntent.putExtra(
                                    "com.mivorio.dev653868.app656727.extra.FILE", fromUrl);
                            sendBroadcast(bcastIntent);
                        }
                        else broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Each of the three outcomes ends the current save and then starts any pending load. A cache
     * switch therefore goes ahead even when saving the old file was cancelled or failed.
     * Broadcasts for a name other than savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(
                            "com.mivorio.dev653868.app656727.AudioCache.broadcast.SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(
                            "com.mivorio.dev653868.app656727.extra.FILENAME", filename);
                    sendBroadcast(bcastIntent);
                    // Tracking is cleared before the pending load starts, so a later save of the
                    // same file is not blocked by the duplicate check.
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null &&
                            pendingFileName.length() > 0) {
                        // startLoading already clears pendingFileName when it starts this load;
                        // clearing it again also covers the case where that load was skipped as a
                        // duplicate.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null &&
                            pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev653868.app656727.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null &&
                            pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * On LOADED the service's map is replaced by the one carried in the broadcast. The previous
     * map object is dropped here without being saved. Cancelled or failed loads leave the current
     * map and loadedFileName untouched. Broadcasts for a name other than loadingFileName are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    // Recording the name makes later switchCache calls save to this file first,
                    // and makes onDestroy save to it.
                    loadedFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.mivorio.dev653868.app656727.extra.AUDIO_CACHE");
                    // A switch that asked for this same file is now complete, so it must not
                    // trigger a reload after the next save.
                    if(filename.equals(pendingFileName)) pendingFileName = "";
                    // The new map needs the same status wrapper as the one installed in onCreate,
                    // or its changes would be neither broadcast nor forwarded.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String file,
                                final CacheState state) {
                            broadcastStatus(file, state);
                            if(statusListener != null) {
                                statusListener.onStatusChanged(file, state);
                            }
                        }
                    });
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(
                            "com.mivorio.dev653868.app656727.AudioCache.broadcast.LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(
                            "com.mivorio.dev653868.app656727.extra.FILENAME", filename);
                    sendBroadcast(bcastIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    // Only load tracking is reset; the map loaded earlier stays in use.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev653868.app656727.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev653868.app656727.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
