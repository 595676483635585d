/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Each request records its progress as a PlaylistStatus
 * through setStatus, which keeps it in a field and in private shared preferences. Other components
 * can then poll it through getStatus, isLoading, isSaving and isExpanding. The playlist itself
 * lives in the static currentPlaylist, and broadcasts carry only a filename and playlist id.
 * Expand and save work on whatever a load or setCurrent left there. Cancel requests are handled in
 * onStartCommand rather than by the worker.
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
 * An {@link android.app.IntentService} subclass that handles the (potentially)
 * time-expensive tasks of loading, expanding and saving a playlist on a
 * background thread.
 */
public class Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces these in loadPlaylist, savePlaylist and
	 * expandPlaylist while onStartCommand and onDestroy read them on the main thread to cancel
	 * them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this instance; checked after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; other classes reach it through getCurrent and setCurrent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * getPackagePrefix returns a literal, so calling it from these static initializers works
	 * regardless of field order.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**
	 * Resource ids of the four string arrays an expand request hands to the expander; absent
	 * extras read as 0, so all four must be supplied.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit for a load; a missing extra means one day, and NO_MAX_AGE turns the check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Preference file holding the persisted status under PREFKEY_STATUS, read back by the static
	 * getStatus.
	 */
	private static final String PREFS_KEY = "com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager";

	private static final String PREFKEY_STATUS = "STATUS";

	// Default: max. age of 1 day (in msec)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	/**
	 * loadPlaylist applies the age check only when the limit is above zero, so this value accepts
	 * a file of any age.
	 */
	private static final long NO_MAX_AGE = 0L;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager() {
		super("Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
						ACTION_LOAD,
						null,
						context,
						Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Don't limit age:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed; otherwise a pending or
		// running store is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
							&& (playlistStore.isPending() || playlistStore.isRunning())) {
				// cancel storing:
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null
						&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// cancel expanding:
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService can pass null here when the service is restarted after its process has
		// gone away.
		if (intent == null) {
			// Nothing to do
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// An empty or missing filename ends the request with ERROR_LOADING before any store is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// A cancel that arrived during loading wins over a loaded playlist: the result is
			// dropped and reported as CANCELLED_LOADING.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Broadcast only the minimum data needed; the playlist
					// itself is kept in currentPlaylist:
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			} else {
				// A null playlist means the store was stale, missing, failed or cancelled;
				// EXTRA_STATUS carries whatever loadPlaylist last set, e.g. STALE for a file older
				// than the age limit.
				final Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before expanding so that error broadcasts can still name the source
			// playlist.
			final String playlistId = playlist.id;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a filename: an empty one turns it off here, while a missing one reaches
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist = expandPlaylist(
							playlist,
							filesResId,
							titlesResId,
							descriptionsResId,
							trackTypesResId);

			// A cancel that stopped the expander while it ran is reported here, before any result
			// is published.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				// AudioService is told about the expanded playlist, before
				// currentPlaylist is replaced by the expanded one.
				setStatus(PlaylistStatus.EXPANDED);
				// Notify AudioService about the playlist that has been expanded:
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Broadcast only the minimum data needed; the playlist
					// itself is kept in currentPlaylist:
					currentPlaylist = expandedPlaylist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcast);
				}
				// The save runs inside this same request after the broadcast, so receivers hear
				// EXPANDED before SAVED or a save error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (!cancelled) {
				// A cancel before the start was already reported by expandPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// IntentService handles queued intents one by one on its worker thread, so a cancel is
		// caught here on the main thread instead of waiting behind the running request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Not easy to interrupt playlist loading or expanding in the middle
			// For now, we just set a "cancelled" flag variable. The loading and
			// expanding code can check the value of this flag at certain times
			// and break off if "cancelled" is true.
			cancelled = true;
			// Also, we stop directly...

			if (playlistStore != null) {
				// ...but cancel storing first:
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				// ...ditto for expander:
				playlistExpander.cancel();
			}

			// The cancel intent is still passed to super and queued, but onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String source, final long maxAgeMillis) {
		// A fresh store is created for each load and published in the volatile field, so a cancel
		// can mark it while load runs.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null) {
			return null;
		}

		long lastModified = 0;
		Playlist playlist = null;

		try {
			// The time is taken before loading, so the file's age is measured from when the
			// request began.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, source);
			// On cancel or failure, null is returned and the status is left as it was.
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				return null;
			}

			lastModified = playlistStore.timestamp;
			final long maxDiff = now - lastModified;
			// With the default one-day limit of 86,400,000 ms, a file stamped 25 hours ago gives
			// 90,000,000 and is STALE; a timestamp in the future gives a negative difference and
			// is STALE too.
			if (maxAgeMillis > 0 && ((maxDiff < 0) || (maxDiff > maxAgeMillis))) {
				// File is not accepted b/c it is "stale"
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistStore.readPlaylist(this);

			// FRESH is set and AudioService is told about the playlist before onHandleIntent sends
			// the LOADED broadcast.
			setStatus(PlaylistStatus.FRESH);

			// Notify AudioService:
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass; a
			// missing file ends as NOT_FOUND and null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private Playlist expandPlaylist(
					final Playlist playlist,
					final int filesResId,
					final int titlesResId,
					final int descriptionsResId,
					final int trackTypesResId) {
		Playlist expandedPlaylist = null;

		// A cancel seen before starting is broadcast here with CANCELLED_EXPANDING, so the caller
		// does not report it again.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return expandedPlaylist;
		}

		if (playlist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// The new expander is published in the volatile field before work starts, so a
				// cancel can reach it.
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (playlistExpander != null) {
					// Each id must name a string array; getStringArray throws NotFoundException
					// otherwise.
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);

					// The expander starts from the source playlist's four lists; expand then
					// receives the resource arrays, and build yields the new playlist.
					playlistExpander.files = playlist.files;
					playlistExpander.titles = playlist.titles;
					playlistExpander.descriptions = playlist.descriptions;
					playlistExpander.trackTypes = playlist.trackTypes;

					expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
				}
			}
		}
		return expandedPlaylist;
	}

	public static String getPackagePrefix() {
		return "com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a missing or empty filename fails with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The store is created for each save and kept in the field so onStartCommand can mark it
		// cancelled.
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to preferences, so getStatus in another component
	 * sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
						PREFS_KEY,
						Context.MODE_PRIVATE
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the next
				// step or broadcast runs on this thread.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
						PREFS_KEY,
						Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(
							prefs.getString(
											PREFKEY_STATUS,
											PlaylistStatus.UNKNOWN.name()
							)
			);
		}
		return status;
	}

	private void broadcastSaved(final String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status name; filename and playlist id are added only
		// when given.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrent() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests work on.
	 */
	static void setCurrent(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(final ContextWrapper context) {
		// Reads the persisted status rather than the field, so it works from any component holding
		// a context.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving here as well as loading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}
