/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome with a broadcast. Progress is kept in a volatile field and also
 * written under the key STATUS in a private preferences file, which the static readStatus,
 * isLoading, isSaving and isExpanding read from any component. The static currentPlaylist links
 * the jobs: a load fills it, an expand reads it and replaces it with the expanded copy, and a save
 * writes it out. Cancels arrive through onStartCommand on the main thread and are checked by the
 * worker around loading and expanding.
 */
package com.mivorio.dev653868.app656727;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio182504_PlaylistManager extends IntentService {
										
	private static final String PREFS_NAME = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager";
	
	private static final String ACTION_SAVE = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev653868.app656727.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.mivorio.dev653868.app656727.Audio182504.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives each service instance, which stops once its queue is empty; a later
	 * expand or save reads what an earlier load left here.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Create a new instance of the class.
	 */
	public Audio182504_PlaylistManager() {
		super("Audio182504_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A status that was never written reads as UNKNOWN; a stored name must match a
		// PlaylistStatus constant, as valueOf throws IllegalArgumentException otherwise.
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand can end with savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename ends as ERROR_SAVING without touching
		// storage.
		if ((playlist==null)||(filename==null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy and onStartCommand can reach it; onDestroy leaves it
		// alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds this instance's broadcasts and the preference feeds readers elsewhere;
	 * commit writes synchronously, so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is young enough,
	 * leaving FRESH; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or keeps
	 * LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			long timestamp = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if ((!playlistLoader.isCancelled())&&(!playlistLoader.hasFailed())) {
				long age = timestamp - playlistLoader.timestamp;
				// A max age of zero or less turns the age check off, and a negative age, from a
				// timestamp later than now, counts as stale. With the one-day default, a playlist
				// saved two hours earlier has an age of 7,200,000 ms and is fresh.
				if ((maxAgeMilliseconds <= 0L)||((age >= 0L)&&(age <= maxAgeMilliseconds))) {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.hasFailed()) {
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
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; an expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader!=null)&&(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander!=null)&&(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day when the sender gives none.
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);
					// Any cancel, whether requested or seen on the loader or on an expander left
					// from an earlier job, turns the result into CANCELLED_LOADING, even when a
					// playlist was loaded.
					if (cancelRequested
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
					else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String oldId;
				if (playlist == null) {
					oldId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					oldId = playlist.id;
					// A missing extra yields 0 here, and all four ids must name string arrays for
					// the getStringArray calls below to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test, so
					// savePlaylist then reports ERROR_SAVING; an empty filename skips the save.
					boolean savePlaylistAfterExpanding =
						(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							// Hook up the files and descriptions
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation wins over a built playlist, as in the load branch. A cancel
					// before expanding was reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						;
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(resultIntent);
						// The EXPANDED broadcast goes out before the save, so a receiver can see
						// it while the status has already moved on to SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist it ends in ERROR_SAVING
				// and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand already handled the cancel when the intent arrived, so nothing is
				// left to do once it reaches the queue.
				;
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes the status at the time of the call, so each caller sets the error status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start arrives, before IntentService queues the intent,
		// so a cancel reaches a job that onHandleIntent is still running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
