/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding without binding to the service. A load or expand
 * that succeeds notifies AudioService and then replaces the static currentPlaylist just before its
 * broadcast goes out; save and expand work on whatever currentPlaylist holds at that moment.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running store or
 * expander while the worker is still busy.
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

public class PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230530_2314b5b9a4_da6aad4884.PlaylistManager.";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESOURCE_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile; each load or save replaces it with a new store.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset in this class, so for the rest of this service
	 * instance every later load reports CANCELLED_LOADING and every later expand reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends a maximum age of 0, which makes loadPlaylist skip the staleness check; an intent
     * without this extra gets the 86400000 ms default read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Reads the preferences file named by PREFIX without its trailing dot, the same one saveStatus
     * writes; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Static so the playlist outlives this service instance; set by setCurrentPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by the expand and save
     * actions.
     */
    static private Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public PlaylistManager() {
        super("Audioplayer_1579230530_2314b5b9a4_da6aad4884_PlaylistManager");
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public static String getPrefix() {
        return PREFIX;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store that is saving is left alone on destroy, while a pending or running load has its
		// store marked CANCELLED and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so the stored status is persisted before the worker moves on; a
	 * null preferences object or editor drops the write without notice.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
            }
        }
	}

    /**
     * Keeps the in-memory status, which broadcastError and the not-loaded broadcast report, in
     * step with the persisted copy that readStatus sees.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error; only the last
	 * three set a status, so after a cancel or failure status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The clock is read before loading so the age measures the store's timestamp
				// against the time of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: maxAge 86400000, timestamp 1000 and now 90000000 give age 89999000,
				// above maxAge, so STALE; a timestamp later than now gives a negative age and is
				// also stale, while maxAge 0 accepts any age.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist before broadcastPlaylistLoaded makes it the
                // current one.
                AudioService.onPlaylistLoaded(playlist);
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
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise status
	 * is SAVING during the write, which keeps onDestroy from cancelling it, then SAVED with a
	 * saved broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * IntentService hands intents here one at a time on its worker thread; a cancel intent also
	 * arrives here after onStartCommand has already acted on it.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAge);
	                // Cancellation is checked before the result, so a cancelled request reports
	                // CANCELLED_LOADING even if loadPlaylist returned a playlist.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	                } else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
	                } else {
						broadcastPlaylistLoaded(playlist, filename);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist that is currently loaded
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					// Kept so the error broadcasts after the expansion can name the playlist.
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// Each of these ids goes to getStringArray, which throws
					// Resources.NotFoundException for an id that names no array, so an expand
					// intent needs all four extras.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES, 0);

                    // we save expanded version only if save filename is set
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.fileExtension = playlist.fileExtension;
                                expander.folder = playlist.folder;
                                expander.trackType = playlist.trackType;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING even
					// when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist. The broadcast carries the
	                    // expanded one, which also becomes currentPlaylist.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// The save runs only after the expanded broadcast, so receivers see
						// EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
        }
    }
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, and LocalBroadcastManager delivers later on
			// the main thread, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reports the current status field, so each caller sets the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the store and
		// expander while onHandleIntent is still busy with an earlier request; super then queues
		// the intent as usual.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
