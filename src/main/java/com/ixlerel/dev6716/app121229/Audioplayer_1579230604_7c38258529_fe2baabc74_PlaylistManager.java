/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps the last loaded or expanded playlist in a static cache and reports each outcome through
 * local broadcasts. A load reads a stored playlist and rejects it when it is older than a maximum
 * age. An expand builds a playlist from four string-array resources, seeded with the cached
 * playlist's id, title and metadata, and can then save it; a save writes the cached playlist. Each
 * step records a PlaylistStatus in a field and in shared preferences, so other components can poll
 * it, while cancel requests arrive on the main thread and flag the running store or expander.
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

public class Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read by other classes through the accessors; replaced after a
	 * successful load or expand. Expand and save both start from it, so a load or
	 * setCurrentPlaylist must come before them.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand and onDestroy on
	 * the main thread; volatile makes those writes visible across threads. loader holds the store
	 * of the latest load or save, expander that of the latest expand.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String TAG = "Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager";

	public static String getActionPrefix() {
		return "com.ixlerel.dev6716.app121229.Audioplayer_1579230604_7c38258529_fe2baabc74.PlaylistManager.";
	}

	/**
	 * Request actions. ACTION_CANCEL is acted on only in onStartCommand; onHandleIntent has no
	 * branch for it.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys used both on request intents and on outcome broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID appear in both.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Status is persisted under PREFS_STATUS in this private preferences file, so readStatus can
	 * report it without a running service instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev6716.app121229.Audioplayer_1579230604_7c38258529_fe2baabc74.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up once per service instance before any intent is handled, since every broadcast
		// helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread ahead of the queue, so a cancel can reach a load or expand still
		// running on the worker thread. Marking the store CANCELLED and cancelling the expander
		// lets the worker's later checks drop the result.
		if (intent != null) {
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
		}
		// The cancel intent is still passed to IntentService, which queues it; onHandleIntent
		// later matches no action for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// cancel a running load or save unless a save is in progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even while a save runs.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 hours. A caller that sends 0, as createLoadIntent does, turns the
			// age check in loadPlaylist off.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default one day
			// A missing or empty filename fails before any store is created; the error broadcast
			// carries ERROR_LOADING, plus the filename extra when it is empty rather than null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
			// Any of the three cancel signals discards the result, even a non-null playlist, and
			// reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist carries the status loadPlaylist left, so receivers can tell the
			// cases apart; a file two days old under the one-day default arrives here as STALE.
			if (pl == null) {
				// send BROADCAST_PLAYLIST_NOT_LOADED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			// send BROADCAST_PLAYLIST_LOADED
			if (pl != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The cache is updated before the broadcast is sent, so a receiver that calls
				// getCurrentPlaylist sees the new playlist.
				currentPlaylist = pl; // cache playlist
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a prior load or setCurrentPlaylist the expand ends with ERROR_EXPANDING, and
			// the broadcast carries no filename and no id.
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;

			// Each id must name a string-array resource; getStringArray throws
			// Resources.NotFoundException for an id it cannot resolve, and 0 is never a valid
			// resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Trace: a filename of "" gives false whatever the extra says. A null filename keeps
			// the extra's value, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename)
					? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;
			// A cancel handled before this point ends the expand before anything is built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				final Resources res = getResources();
				if (res == null) {
					// do nothing
				} else {
					// Seeds the expander with the cached playlist's id and title and copies its
					// description, artwork, author and category, so the built playlist starts from
					// the cached one's identity and metadata.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = currentPlaylist.description;
						expander.artwork = currentPlaylist.artwork;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel can land during expand or build. The result is then dropped even if
			// build returned one.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// A null result, including the case where getResources returned null, reports
			// ERROR_EXPANDING.
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist. The cache
				// switches to the result only after this call.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager.currentPlaylist = result; // cache playlist
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs on this same worker thread after the expanded broadcast;
				// savePlaylist moves status from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static cache holds at this moment; a null cache ends with
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	/**
	 * Returns the stored playlist only when the load was not cancelled, did not fail and is fresh
	 * enough; otherwise it returns null and the status says why. Age is the clock reading taken
	 * before the load minus the store's timestamp. Example: with max age 86400000 an age of
	 * 90000000 gives STALE, a max age of 0 skips the check, and a timestamp ahead of the clock
	 * (negative age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist temp = null;
		// Stored in the volatile field before loading, so a cancel on the main thread can reach
		// this store.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMilliSecs = currentTimeMillis - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
						return temp;
					}
					temp = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent caches the playlist and
					// broadcasts.
					AudioService.onPlaylistLoaded(temp);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return temp;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any storage is
	 * touched.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because the expand path arrives with status EXPANDED; while the status is
		// SAVING, onDestroy leaves the store running.
		setStatus(PlaylistStatus.SAVING);
		// Replaces loader, so a later cancel reaches this save store and not an earlier load.
		loader = new Playlist.PlaylistStore(pl);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads status from the field, so callers must call setStatus first. The filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries only the filename, with no status extra.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Each change goes to the field and then to preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the name last written
	 * by putStatus with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings != null && settings.contains(PREFS_STATUS)
				? PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()))
				: defaultValue;
	}

	/**
	 * These helpers read the persisted value, not a live service field, so they give the last
	 * recorded status even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this intent loads a stored playlist of
		// any age.
		intent.putExtra(Audioplayer_1579230604_7c38258529_fe2baabc74_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
