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
 * Loads or saves a local file.
 * Expands (populates) a Playlist loaded from a PlaylistStore.
 * 
 * It receives its commands through its unique Intent actions (see static strings below).
 * Its results are brought back to the UI (activities etc.) via Broadcast Intents.
 * 
 * Its lifecycle is managed by the OS: intent service will spawn it when one or more intents are fired.
 * 
 */
public class Audioplayer_1579231159_6d500bb511_eb92c6df4f_PlaylistManager extends IntentService {

	/**
	 * The playlist most recently loaded or expanded
	 */
	private static Playlist currentPlaylist;

	/**
	 * Intent filters handles by the Playlist Manager
	 */
	static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579231159_6d500bb511_eb92c6df4f.PlaylistManager.";
	/**
	 * Load a file into a playlist
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Expand (populate) a playlist
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Broadcast by this manager as soon as expansion has completed
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Save a playlist to a file
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancels any running loading or expanding task
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras carried by the intents and broadcasts
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Max age of a file (in milliseconds, 24 hours) to differentiate FRESH or STALE files.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);
	private static final String SHARED_PREFS_TAG = "com.ixlerel.dev6716.app121229.Audioplayer_1579231159_6d500bb511_eb92c6df4f.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";		
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Current status of the manager, also persisted in the shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1579231159_6d500bb511_eb92c6df4f_PlaylistManager() {
		// The name passed to IntentService becomes the name of its worker thread, where
		// onHandleIntent runs.
		super(Audioplayer_1579231159_6d500bb511_eb92c6df4f_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an intent that loads the given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579231159_6d500bb511_eb92c6df4f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however
		// old it is. Without this extra the age defaults to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storyPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if (storyPrefs!=null && storyPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// The stored string must be the name of an existing PlaylistStatus constant, or
			// valueOf throws IllegalArgumentException. Renaming a constant breaks status values
			// already persisted.
			status = PlaylistStatus.valueOf(storyPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Store loading the playlist data from, or saving it to, a local file
	 */
	private volatile Playlist.PlaylistStore loader;		

	/**
	 * Expands the playlist data with resources data
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Initialize the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} 	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Used by the UI to determine if a process is running. 
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
	}
	/**
	 * Similar to isSaving, used by the UI to determine if a process is running. 
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so the UI treats an
		// expansion as busy for both.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	/**
	 * Similar to isLoading, used by the UI to determine if a process is running. 
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
     * Called by the system when the service is destroyed.
     */
	@Override
	public void onDestroy() {
		// While SAVING, the store holds a write in progress, so it is not marked cancelled here.
		if (status!=PlaylistStatus.SAVING) {
			// cancel loader if it's running
			if (loader!=null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; 
			}
		}
		// cancel expander if it's running
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		// A null intent or a null action is ignored.
		if (intent!=null && (action=intent.getAction())!=null) {
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Both null and empty filenames fail. A null filename is left out of the error
				// broadcast.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation wins over a successful load, so the loaded playlist is
					// thrown away.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist!=null) { 
							if (playlist!=null) {
								// fire a new intent to broadcast the success receivers
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// put the new playlist on the static field
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} 
						else {
							// tell the receivers that no playlist could be loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist last set, e.g. NOT_FOUND,
							// STALE or ERROR_LOADING, and tells receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {

					Playlist playlist = null;
					// populate the current playlist instance with more data after loading it from the file
					String playlistId = currentPlaylist.id;	

					// All four resource ids are required. An id of 0 makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist!=null) {
						Resources resources = getResources();
						if (resources!=null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread while expand runs here.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expander.artwork = currentPlaylist.artwork;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					/**
					 * Check if cancelled and throw away the playlist
					 */
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);

						/**
						 * Hand the expanded playlist to the audio service.
						 * Note that currentPlaylist still refers to the playlist before expansion at this point.
						 */
						AudioService.onPlaylistExpanded(playlist);

						if (playlist!=null) {
							// fire a new intent to broadcast the success receivers
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers read the expanded playlist through
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						/**
						 * Save the expanded playlist if requested
						 */
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// Used by the SAVE action and after expanding a playlist
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel from onStartCommand also marks this writing
			// store cancelled.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader!=null) {
				try {
					if (loader!=null) {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						// fire a new intent to broadcast the success receivers
						broadcastPlaylistSaved(filename);
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Util function to persist the local playlist store status
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences localPlaylistPrefs = getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if (localPlaylistPrefs!=null) {
			SharedPreferences.Editor editor = localPlaylistPrefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called by the UI sees the new value
				// as soon as this returns. That is acceptable because this runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Affects both the current instance and the persisted status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the field first: broadcastError reads this.status, so callers must call setStatus
		// before broadcasting.
		this.status = status;
		persistStatus(SHARED_PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Reused by all failures: carries the current status and, when known, the filename and playlist id
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed and how, e.g. ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	} 

	/**
	 * Loads a playlist from a file
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the playlist read from the file, or null if the file is missing, stale, failed to load or the load was cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader!=null) {
			try {
				long freshnessAllowed = 0;
				long lastModified = 0;
				long currentTimeMillis = System.currentTimeMillis(); 

				/** Synchronous call */
				loader.load(this, filename);
				// Do nothing if the caller has cancelled the operation or the store reported an error
				if (!loader.isCancelled() && !loader.hasFailed()) {
					lastModified = loader.timestamp;
					// If the file was modified 1 hour ago, 3,600,000 ms is at most 86,400,000 ms
					// (24 h), so it is FRESH. A negative age means the timestamp is in the future,
					// and that counts as STALE.
					freshnessAllowed = currentTimeMillis - lastModified;
					// A max age of 0 or less skips the age check entirely.
					if (maxAgeMillis > 0 && (freshnessAllowed<0 || freshnessAllowed>maxAgeMillis)) {
						// STALE
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent handles intents one at
		// a time. Queued there, a cancel would only run after the task it should stop.
		if (intent!=null && intent.getAction()!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// cancels any loading or expanding task the manager is currently running 
			if (loader!=null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();

			}
			// stopSelf leads to onDestroy, which cancels any running store or expander again.
			stopSelf();

		}
		// The super call queues the intent for onHandleIntent. For CANCEL that is a no-op there.
		return super.onStartCommand(intent, flags, startId);
	}
}
