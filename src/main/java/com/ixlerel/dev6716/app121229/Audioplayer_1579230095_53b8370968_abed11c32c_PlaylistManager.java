/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent sends ACTION_LOAD to
 * loadPlaylist, ACTION_EXPAND to the expander branch and ACTION_SAVE to savePlaylist. Each step
 * records a PlaylistStatus both in the volatile field and in shared preferences, so other
 * components can query it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * The static currentPlaylist is shared across the process: a successful load or expand replaces
 * it, and expand and save read it. ACTION_CANCEL is intercepted in onStartCommand, which flags the
 * running store or expander so the worker reports a cancelled status.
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

public class Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager extends IntentService {
	
	/*
	* Public static constants
	* 
	*/

	public static final String PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.";
	/**
	 * Name of the preferences file in which KEY_STATUS holds the status as its enum name string.
	 */
	public static final String SHARED_PREFS = "com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
		
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_LOAD_ERROR = PREFIX + "broadcast.ERROR";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int before widening to long. It is
	 * used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; //		1 DAY
	
	/*
	 * Private static variable declarations
	 * 
	 */
	
	private static Playlist currentPlaylist;
	
	/*
	 * Private instance variable declarations
	 * 
	 */
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
	 * Nothing in this class clears it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and reached from the cancel path on the main thread while the
	 * worker may still be using it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus. The broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Constructors
	 * 
	 */
	
	public Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager");
	}
	
	/*
	 * Static methods
	 * 
	 */
	
	public static String getPrefix() {
		return PREFIX;
	}
    
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, because that check requires a
	 * value above 0. A file of any age is therefore read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it parses the name that
	 * saveStatus stored with status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {

			// Restore preferences
			boolean keyExists = settings.contains(KEY_STATUS);
			if (keyExists) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}

		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, because an expand can end in
	 * a save when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the current playlist, the static instance of the most recently
	 * loaded or expanded playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/*
	 * Overriden methods
	 * 
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running on the worker. The cancel intent is still passed to super
	 * and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store is left alone while the status is SAVING, so an in-progress save is not marked
		// cancelled. An expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Intent service. However, it does not block other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent passes 0
				// instead.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,  max_age_millisecs);
					// Cancellation is tested before the null check. A cancelled load therefore
					// reports CANCELLED_LOADING, even though loadPlaylist returned null.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						notifyPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a later change to it does not affect this
				// expand.
				Playlist originalPlaylist = currentPlaylist;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, typeResId = 0;
				Playlist expandedPlaylist = null;
				boolean saveNeeded = false;
				String playlistId = null;
				String filename = null;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = originalPlaylist.id;
					// Any missing resource id defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false. If
					// the save flag is set, savePlaylist then rejects the null name and reports
					// ERROR_SAVING. An empty name leaves saveNeeded false.
					if (!"".equals(filename)) {
						saveNeeded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.title);
							if (expander != null) {
								String filesArray[] = res.getStringArray(filesResId);
								String titlesArray[] = res.getStringArray(titlesResId);
								String descriptionsArray[] = res.getStringArray(descriptionsResId);
								String typesArray[] = res.getStringArray(typeResId);
								// The expander starts from the original playlist's four lists, and
								// expand receives the four resource arrays.
								expander.files = originalPlaylist.files;
								expander.titles = originalPlaylist.titles;
								expander.descriptions = originalPlaylist.descriptions;
								expander.trackTypes = originalPlaylist.trackTypes;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					// A cancel that reached the expander during build overrides a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. notifyPlaylistExpanded then replaces
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						notifyPlaylistExpanded(expandedPlaylist);
						// The save runs after the EXPANDED broadcast, so listeners see the
						// expansion before any SAVED or save-error broadcast.
						if (saveNeeded) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/*
	 * Private methods
	 * 
	 */

	private Playlist loadPlaylist(final String filename, long max_age_millisecs) {
		Playlist playlist = null;
		// Held in the field so a cancel from onStartCommand or onDestroy can mark this store.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Time is taken before the load. For example, with a max age of 86,400,000 and a
				// timestamp 90,000,000 ms earlier, delta exceeds the limit and the file is STALE.
				// A negative delta, meaning a timestamp in the future, is also stale.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed store leaves playlist null and the status still LOADING.
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long deltaMillisecs = currentTime - playlistStore.timestamp;
					if (max_age_millisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > max_age_millisecs)) {
						// Treat the playlist as stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is recorded before AudioService is told; the loaded broadcast
						// follows in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so onStartCommand can mark it cancelled. onDestroy skips it while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the field and the preferences together. commit() writes synchronously, so readStatus
	 * from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcast notification helpers
	 */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every failure, whether from load, expand or save, uses BROADCAST_LOAD_ERROR. The
	 * EXTRA_STATUS name tells them apart, and the filename and id extras are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOAD_ERROR);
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

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		Intent loadedIntent = new Intent();
		loadedIntent
				.setAction(Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the send, so receivers that call getCurrentPlaylist get
		// the new playlist.
		currentPlaylist = playlist;
		loadedIntent.putExtra(Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.EXTRA_FILENAME, filename);
		loadedIntent.putExtra(Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the static is replaced before receivers are notified.
		currentPlaylist = playlist;
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/*
	 * Notification helpers
	 * 
	 */

	private void notifyPlaylistLoaded(final String filename, Playlist playlist) {
		broadcastPlaylistLoaded(filename, playlist);
	}

	private void notifyPlaylistExpanded(Playlist expandedPlaylist) {
		broadcastPlaylistExpanded(expandedPlaylist);
	}

}
