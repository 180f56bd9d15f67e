/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. LOAD,
 * EXPAND and SAVE intent actions are dispatched in onHandleIntent, and each outcome is reported by
 * broadcast. Every status change goes through setStatus, which keeps it in a volatile field and
 * also persists it to private SharedPreferences, so the static queries can read it from any
 * ContextWrapper without a service instance. The current playlist is held in a static field that a
 * successful load or expansion replaces. A CANCEL action is handled in onStartCommand as soon as
 * it arrives, without waiting in the queue; onHandleIntent checks the resulting flags only after
 * its work returns.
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

public class Audio182505_PlaylistManager extends
		IntentService
{

	/**
	 * Static, so the playlist is shared by every instance of this service and outlives any one
	 * instance while the process lives.
	 */
	static private Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy cancel this from the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing shown resets it, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field, so a new status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio182505_PlaylistManager()
	{
		super("Audio182505_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved data
	 * is fresh; otherwise it returns null and, except on cancellation, records why in the status.
	 * A maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try
		{
			// Taken before load, so the time spent reading the file does not add to the computed
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If the loader was cancelled, no status is set here and null is returned; the
			// caller decides what to report. A failed loader sets ERROR_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// For example, with a one-day limit of 86,400,000 ms and data saved 25 hours ago,
				// age is 90,000,000 and the result is STALE. A negative age, meaning a timestamp
				// in the future, is also treated as stale.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
				else
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e)
		{
			// This catch must stay ahead of the IOException catch, because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers see it without a running service. UNKNOWN is returned
	 * when no status was ever stored, and a stored name must match an enum constant for valueOf to
	 * succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev653868.app656727.Audio182505.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs
				.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * On success this broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException instead falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel targets the save rather than an earlier
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify the UI that the playlist was saved.
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus currentStatus)
	{
		status = currentStatus;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev653868.app656727.Audio182505.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", currentStatus.name());
				// commit writes synchronously, so a static getStatus call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify the UI that an operation failed.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) intent.putExtra(
				"com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME",
				filename);
		if (playlistId != null) intent.putExtra(
				"com.mivorio.dev653868.app656727.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running, so a write that has started is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) if (loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Figure out which action was requested and call the appropriate method
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
				// The default is one day.
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev653868.app656727.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				// An empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a cancel that arrives
					// during the load drops the result and reports CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
						// STATUS extra tells receivers which.
						if (playlist != null)
						{
							// Notify the UI that the playlist was loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// get the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent
									.putExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						} else
						{
							// Notify the UI that the playlist wasn't loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
									.putExtra(
											"com.mivorio.dev653868.app656727.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else
				if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					Playlist newPlaylist = null;
					// A local copy, so the whole expansion works on one playlist even if the
					// static field changes.
					final Playlist playlist = loadedPlaylist;
					if (playlist != null)
					{
						final String playlistId = playlist.id;
						final int fileNamesId = intent
								.getIntExtra(
										"com.mivorio.dev653868.app656727.PlaylistManager.extra.FILES_RES_ID",
										0);
						final int titlesId = intent
								.getIntExtra(
										"com.mivorio.dev653868.app656727.PlaylistManager.extra.TITLES_RES_ID",
										0);
						final int descriptionsId = intent
								.getIntExtra(
										"com.mivorio.dev653868.app656727.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
						final int trackTypesId = intent
								.getIntExtra(
										"com.mivorio.dev653868.app656727.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
						final String filename = intent
								.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
						// A missing filename makes this check pass, but savePlaylist then reports
						// ERROR_SAVING. An empty filename disables saving.
						final boolean save = !"".equals(filename)
								&& intent
										.getBooleanExtra(
												"com.mivorio.dev653868.app656727.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
						} else
						{
							final Resources res = getResources();
							if (res != null)
							{
								// The expander starts from the current playlist's id, title and
								// metadata, then adds tracks from four string-array resources
								// whose ids come from the intent extras.
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								final String[] fileNames = res
										.getStringArray(fileNamesId);
								final String[] titles = res
										.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] trackTypes = res
										.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								newPlaylist = expander.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
						// Checked after expand returns, so an expansion cancelled midway is
						// reported as cancelled and its result dropped. A cancel before
						// expanding was reported above.
						if (status == PlaylistStatus.CANCELLED_EXPANDING)
						{
						} else if (expander != null && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Notify the UI that the playlist was expanded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev653868.app656727.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							sendBroadcast(broadcastIntent);
							if (save)
							{
								// Saving runs after the EXPANDED broadcast, so the persisted
								// status moves on from EXPANDED to SAVING and then SAVED or
								// ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else
					{
						// EXPAND needs a playlist loaded first, so with none there is nothing to
						// report an id for.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else
					if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.SAVE".equals(action))
					{
						// savePlaylist sets SAVING itself only when its arguments are valid, so
						// this ensures the status shows the request began even when they are not.
						setStatus(PlaylistStatus.SAVING);
						final String filename = intent
								.getStringExtra("com.mivorio.dev653868.app656727.PlaylistManager.extra.FILENAME");
						savePlaylist(loadedPlaylist, filename);
					} else if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.CANCEL".equals(action))
					{
						// Cancellation is handled in onStartCommand.
					}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as soon as CANCEL arrives, so it can flag a load or
			// expansion already running on the worker thread.
			if ("com.mivorio.dev653868.app656727.Audio182505.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads on to onDestroy, which repeats the cancellation for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
