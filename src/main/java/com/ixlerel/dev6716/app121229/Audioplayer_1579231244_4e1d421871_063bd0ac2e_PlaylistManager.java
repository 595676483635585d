/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each step records a PlaylistStatus in private
 * shared preferences, which readStatus and the isSaving, isLoading and isExpanding helpers read
 * back from any context. Loading reads a stored playlist through PlaylistStore, checks its age and
 * makes it the static current playlist. Expanding builds a new playlist from the current one plus
 * four string-array resources, using PlaylistExpander, and can then save it; saving writes the
 * current playlist. Cancel intents are caught in onStartCommand, which sets a flag and cancels the
 * live store or expander that the worker checks.
 */
package com.ixlerel.dev6716.app121229;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1579231244_4e1d421871_063bd0ac2e_PlaylistManager extends IntentService
{
	private static final String SHARED_PREFS_NAME =
		"com.ixlerel.dev6716.app121229.Audioplayer_1579231244_4e1d421871_063bd0ac2e.PlaylistManager";

	/**
	 * Request actions and outgoing broadcast actions both start with this prefix, which
	 * getActionPrefix exposes to callers.
	 */
	final static String ACTION_PREFIX =
		"com.ixlerel.dev6716.app121229.Audioplayer_1579231244_4e1d421871_063bd0ac2e.PlaylistManager.";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR",
		PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public final static String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
	final static String  EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value setStatus persists, and error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";

	// Reference to the current playlist, shared with other components of the app.
	private static Playlist currentPlaylist = null;

	public Audioplayer_1579231244_4e1d421871_063bd0ac2e_PlaylistManager()
	{
		super(Audioplayer_1579231244_4e1d421871_063bd0ac2e_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filenameWithoutExtension)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579231244_4e1d421871_063bd0ac2e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameWithoutExtension);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored: no status is written and nothing is broadcast.
		if(intent == null)
			return;

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename skips the store entirely and reports ERROR_LOADING.
			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after the load returns, so a cancelled load reports an error even if a
				// playlist was read; the expander tested here can be one left over from an earlier
				// expand in this service instance.
				if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null)
					broadcastPlaylistLoad(playlist, filename);
				else
				{
					// Reached when loadPlaylist returned null without a cancellation, so the
					// status is whatever it set, e.g. STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING if the store failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = getCurrentPlaylist();
			final Playlist sourcePlaylist = playlist;
			// The id is taken from the source playlist before the variable is replaced, so every
			// error broadcast below names the playlist that was being expanded.
			String playlistId = null;

			if(playlist != null)
			{
				playlistId = playlist.id;

				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING after the expansion succeeds.
				boolean saveAfterExpanded = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources resources = null;

				// A cancel that arrived before expansion started returns here, so the expander is
				// never built.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null && (resources = getResources()) != null)
				{
					// Kept in a field rather than a local so onStartCommand and onDestroy can
					// cancel it while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if(expander != null)
					{
						String[] resourceFileNames =
							resources.getStringArray(resIdFiles);
						String[] resourceTitles =
							resources.getStringArray(resIdTitles);
						String[] resourceDescriptions =
							resources.getStringArray(resIdDescriptions);
						String[] resourceTrackTypes =
							resources.getStringArray(resIdTypes);
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.language = playlist.language;
						playlist = expander.expand
							(
								resourceFileNames,
								resourceTitles,
								resourceDescriptions,
								resourceTrackTypes
							)
							.build();
					}
					else
						playlist = null;
				}
				else
					playlist = null;

				// Cancellation wins over a built playlist: a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a result.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which is also
					// broadcast and becomes the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcasting also makes the expanded playlist current, before the optional
					// save, which is given the playlist directly.
					broadcastPlaylistExpanded(playlist);

					if(saveAfterExpanded)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// With no current playlist, or a null or empty filename, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Each holds the helper for the most recent operation; volatile because the worker replaces
	 * them while the main thread reads them to cancel.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set, it stays true for the rest of this service instance, so any later load or expand
	 * handled by it reports a cancellation.
	 */
	private volatile boolean cancelled;

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker; the intent still goes to super and reaches
		// onHandleIntent, where it does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(store != null)
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call that broadcasts.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running store is cancelled unless the status is SAVING, so a write in
		// progress is left to finish.
		if(status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
		{
			// Cancel pending file reads/writes
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Cancel a pending expansion
			expander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if(store != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if(!store.isCancelled() && !store.hasFailed())
				{
					// Check whether the retrieved playlist matches the desired max age
					long age = now - store.timestamp;

					// Example: with the one-day default of 86400000 and a timestamp 1000 ms before
					// now, age is 1000 and the playlist is FRESH. A timestamp in the future gives
					// a negative age and STALE, unless the max age is 0 or less.
					if(maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
					{
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException nfe)
			{
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so a cancel or onDestroy can reach this store.
			store = new Playlist.PlaylistStore(playlist);

			if(store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					// Success is the only path that skips the error report below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached with a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private LocalBroadcastManager localBroadcastManager;

	private void broadcastPlaylistLoad(Playlist playlist, String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep a reference to the current playlist for later retrieval.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist == null)
			return;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep a reference to the current playlist for later retrieval.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/*package private*/static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/*package private*/static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes the value both in memory and to preferences, so other components can read it through
	 * readStatus without a reference to the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows setStatus is sent.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper baseContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
			baseContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		// With no stored key, the result is UNKNOWN.
		if(preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isSaving(ContextWrapper baseContext)
	{
		PlaylistStatus playlistStatus = readStatus(baseContext);
		// EXPANDING counts as saving as well as SAVING; isLoading below counts it as loading too.
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper baseContext)
	{
		PlaylistStatus playlistStatus = readStatus(baseContext);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper baseContext)
	{
		PlaylistStatus playlistStatus = readStatus(baseContext);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
}
