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
 * An {@link IntentService} subclass for handling asynchronous reading, expanding and saving of playlists
 * requests in a background thread.
 */
public class Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager extends IntentService {

	// Loads and saves a playlist
	private volatile Playlist.PlaylistStore loader;
	
	//Expands a playlist
	private volatile Playlist.PlaylistExpander expander;

	// Current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	
	// A local and static reference to the current playlist
	private static Playlist currentPlaylist;
	
	// Actions that can be passed to the service via the start intent
	public static final String //
	ACTION_LOAD = 
			getActionPrefix() + 
			"action.LOAD",
			
	ACTION_EXPAND = 
			getActionPrefix() + 
			"action.EXPAND",

	ACTION_CANCEL = 
			getActionPrefix() + 
			"action.CANCEL",
	
	ACTION_SAVE = 
			getActionPrefix() + 
			"action.SAVE";

	// Prefix of the extras, which differs from the action prefix
	private static final String //
	EXTRA_PREFIX =
			"com.ixlerel.dev6716.app121229.PlaylistManager.";

	// Parameters that can be passed to the service via the start intent
	public static final String //
	EXTRA_FILENAME = 
			EXTRA_PREFIX + 
			"extra.FILENAME",

	EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + 
			"extra.FILES_RES_ID",

	EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + 
			"extra.TITLES_RES_ID",

	EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + 
			"extra.DESCRIPTIONS_RES_ID",

	EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + 
			"extra.TRACK_TYPES_RES_ID",

	EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + 
			"extra.SAVE_AFTER_EXPANDING",
	
	EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + 
			"extra.MAX_AGE_MILLISECS",
			
	EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + 
			"extra.PLAYLIST_ID";
			
	public static final String //
	EXTRA_STATUS =
			EXTRA_PREFIX + 
			"extra.STATUS";

	/**
	 * Drops only the trailing dot of the action prefix: "...PlaylistManager." becomes
	 * "...PlaylistManager", used as the preferences file name.
	 */
	private static final String //
	PREFS = 
			getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")); 
			
	private static final String //
	PREFS_STATUS =
			"STATUS";
	
	// Actions that will be broadcasted when something happens - action and
	// category strings
	public static final String //
			BROADCAST_PLAYLIST_LOADED =
					getActionPrefix() +
					"broadcast.PLAYLIST_LOADED",

			BROADCAST_PLAYLIST_NOT_LOADED =
					getActionPrefix() +
					"broadcast.PLAYLIST_NOT_LOADED",

			BROADCAST_PLAYLIST_EXPANDED =
					getActionPrefix() +
					"broadcast.PLAYLIST_EXPANDED",

			BROADCAST_PLAYLIST_SAVED =
					getActionPrefix() +
					"broadcast.PLAYLIST_SAVED",

			BROADCAST_ERROR =
					getActionPrefix() +
					"broadcast.ERROR";

	// Used to broadcast events
	private LocalBroadcastManager broadcastManager;

	/**
	 * The static action, broadcast and PREFS strings call this during class initialization, so it
	 * must not depend on any static field.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.PlaylistManager.";
	}

	// Call this method with an Intent to start the LOAD action
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 means the playlist is loaded no matter its age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager() {
		// The name given to IntentService names its single worker thread.
		super(Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager and stays inside the app; onCreate runs before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Status is always set before broadcastError, because that method reads the status
				// field for EXTRA_STATUS.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// maxAge is in milliseconds. With the one-day default of 86400000 (24 × 60 × 60 ×
				// 1000), a file saved 25 hours ago becomes STALE and the result is null.
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Report a cancellation instead of the result if the service, the loader or the expander was cancelled
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Post playlist to UI if success
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else { // Post error to UI if failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why loading failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the static one is updated further down
				// through its qualified name.
				final Playlist currentPlaylist = 
						Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager.getCurrentPlaylist();
				
				// If missing there's nothing to expand
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Keep track of playlist id even if object gets destroyed
				final String playlistId = 
						currentPlaylist == null ? 
								null : 
									currentPlaylist.id;
				// All four ids must name string-array resources; 0, the default when an extra is
				// absent, names none.
				final int files_res_id =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even when it was requested; a null filename
				// does not, and savePlaylist then reports ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				
				// If this service has been cancelled, report it and do not expand
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					// Expand the playlist using the track arrays from the resources
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] trackTypes = res.getStringArray(track_types_res_id);
							// id and name come through the constructor; the other metadata is
							// copied so the expanded playlist keeps it.
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Post playlist to UI if success
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Tell other parts of the system that we have expanded a playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Qualified because the local variable shadows the static field.
						Audioplayer_1579231043_01fc41bfaa_033df51244_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) {
					// The store is cancelled by setting its state, the expander through cancel().
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even while intents are still
				// queued.
				stopSelf();
			}
		}
       return super.onStartCommand(intent, flags, startId);
   }

	@Override
	public void onDestroy() {
		// A store used for saving is left alone, so a write under way is not marked cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Returns null when reading is cancelled, the file is stale or missing, or an IOException
	 * occurs; status records which. now is taken before the read so the read's duration does not
	 * add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		
		if (loader == null) {
			return result;
		}

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				// Reading was cancelled. Do nothing.
			} else {
				long age = now - loader.timestamp;
				
				// Check if too old (max age 0 means always load no matter age)
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Tell other parts of the system that we have loaded a new playlist
					AudioService.onPlaylistLoaded(result);
				}
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
			
		return result;

	}
	
	
	// Reads the status from its storage and returns this value
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing is stored. Stored values are enum names written by
		// saveStatus, which valueOf maps back.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Checks if we are currently expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Checks if we are currently loading or expanding a playlist
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
	            || PlaylistStatus.EXPANDING == status;
	}

	// Checks if we are currently saving or expanding a playlist
	static boolean isBusySaving(ContextWrapper context) {
		// Expanding can end with a save, so it also counts as busy saving.
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
	            || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * The field feeds this service's broadcasts; the preference lets readStatus see the status
	 * from outside, even after the service stops.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	//-----------------------------------------------------------//
	
	/** 
	 * Saves the status for access even after this service has stopped
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	//-----------------------------------------------------------//
	
	/** 
	 * Saves the playlist to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a later CANCEL or onDestroy reaches this store rather than the
		// load store.
		loader = new Playlist.PlaylistStore(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	//-----------------------------------------------------------//
	
	/** 
	 * Notifies the UI that the playlist has been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------//
	
	/** 
	 * Notifies the UI if something went wrong
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
