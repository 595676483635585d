/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action in onHandleIntent. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static readStatus and isBusy
 * helpers can report progress without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The last loaded or expanded playlist sits in
 * a static field that ACTION_EXPAND and ACTION_SAVE read, so a successful load, an expansion or
 * setLoadedPlaylist must supply it first. A cancel intent is acted on in onStartCommand, before it
 * reaches the queue.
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

public class Audioplayer_1579231123_87339b2f3a_667fe23fc1_PlaylistManager extends IntentService {

	/* ========== Shared constants (Start) ========== */
	private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579231123_87339b2f3a_667fe23fc1.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	
	static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";
	/* ========== Shared constants (End) ========== */


	private static final String PREF_FILE = "com.ixlerel.dev6716.app121229.Audioplayer_1579231123_87339b2f3a_667fe23fc1.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Freshness window used when a load intent lacks the max-age extra: 1000 * 60 * 60 * 24 =
	 * 86,400,000 ms.
	 */
	private static final long DEFAULT_LOAD_FRESHNESS_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	/**
	 * onStartCommand acts on this action as soon as it arrives; when its turn comes in the queue,
	 * onHandleIntent does nothing with it.
	 */
	private String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * Last status this instance set. broadcastError and the not-loaded broadcast send its name,
	 * while other components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this store
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance; checked after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; shared by load, expand, save and the static accessors.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1579231123_87339b2f3a_667fe23fc1_PlaylistManager() {
		super("Audioplayer_1579231123_87339b2f3a_667fe23fc1_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
	 * file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579231123_87339b2f3a_667fe23fc1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the file is fresh enough. For stale, missing or
	 * unreadable files it sets the matching status and returns null. If the store was cancelled or
	 * failed without throwing, it returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) try {
			// Taken before the load, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// check file modification time
				long modifiedTime = loader.timestamp;
				long age = now - modifiedTime;
				// Only a positive max age enables the check, and a timestamp in the future
				// (negative age) also counts as stale. Example: with a max age of 86,400,000, a
				// file saved 90,000,000 ms ago gives STALE and a null result.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never stored anything. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
	 * the filename. Otherwise the playlist is written through a new PlaylistStore that wraps it,
	 * ending in SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) return;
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
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy here and in isBusySaving, since an expansion reads the loaded
	 * playlist and may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step;
	 * commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the store is left alone, so a write is not marked cancelled midway;
		// otherwise a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) { 
					// loading/parsing is ongoing
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// expansion is ongoing
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the 24-hour default; createLoadIntent passes 0 to
				// disable the check.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_FRESHNESS_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel wins over any result: even a parsed playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why; if the store failed without throwing, it still
						// reads LOADING.
						if (playlist == null) { // couldn't read playlist for some reason
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcIntent);
						} else {
							broadcastPlaylistLoaded(playlist, filename);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole branch works on one playlist.
				final Playlist loaded = loadedPlaylist;
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String loadedPlaylistId = loaded.id;
					// Missing ids default to 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
							titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is set and the filename is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl = null;
			
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						final Resources r = getResources();
						if (r != null) {
							// The expander starts from the loaded playlist's id and title, copies
							// its description, author and category, then builds a new playlist
							// from the four resource arrays.
							expander = new Playlist.PlaylistExpander(
									loaded.id, loaded.title);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId),
										titles = r.getStringArray(titlesResId),
										descriptions = r.getStringArray(descriptionsResId),
										trackTypes = r.getStringArray(trackTypesResId);
								expander.description = loaded.description;
								expander.author = loaded.author;
								expander.author = loaded.author;
								expander.category = loaded.category;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the expander was cancelled, that outcome is reported even when a playlist
					// was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(pl);
						
						// Let other components know that the expansion is done.
						if (pl != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							loadedPlaylist = pl;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bcIntent);
						}
						
						// Saving here moves the status on from EXPANDED to SAVING, then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(pl, saveFilename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
						
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded, expanded or set; if there is none, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the announcement, so receivers that call getLoadedPlaylist see this
		// playlist.
		loadedPlaylist = playlist;
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives rather than waiting behind queued work. It
		// flags both tasks and stops the service, which triggers onDestroy. The intent still goes
		// to super and enters the queue.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

}
