/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a stored playlist through a
 * Playlist.PlaylistStore and keeps it in the static sharedPlaylist only if it is fresh enough. An
 * expand builds a new playlist from four string-array resources on top of sharedPlaylist and may
 * then save it, while a save writes sharedPlaylist to a named file. Every phase change goes
 * through setStatus, which also commits the status to SharedPreferences so the static readStatus
 * helpers can query it from other components, and cancel requests bypass the queue in
 * onStartCommand.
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

public class Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager extends IntentService
{
	/**
	 * These action strings are matched by onHandleIntent and onStartCommand; ACTION_LOAD and
	 * ACTION_SAVE are package-visible so other classes in the package can build those intents.
	 */
	static final String ACTION_LOAD = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, written by broadcastError and by the not-loaded broadcast.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * SharedPreferences file and key that hold the name of the last status written by setStatus.
     */
    private static final String SHARED_PREFS = "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    /**
     * Static so it outlives each service instance: a later EXPAND or SAVE intent, possibly handled
     * by a new instance, works on whatever the last successful load or expand left here.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; cancelled is never reset, so once a cancel arrives, later loads
     * and expands handled by this instance report as cancelled.
     */
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore playlistStore;

	public Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager()
    {
        super("Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist accept a stored playlist of any age; an intent
     * without this extra would instead get onHandleIntent's one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
		// A store that is saving is left running so the write is not marked cancelled when the
		// service is destroyed; a pending or running load and any expander work are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // playlist was read still reports CANCELLED_LOADING and leaves sharedPlaylist
                    // unchanged.
                    if (cancelled || (playlistStore !=null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is replaced only on a successful, uncancelled load;
                            // receivers get the filename and playlist id and can fetch the
                            // playlist itself through getSharedPlaylist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // With no playlist and no cancellation, the status sent is whatever
                        // loadPlaylist left, such as NOT_FOUND, STALE, ERROR_LOADING, or still
                        // LOADING when the store reported failure.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // The base is read once into a local, so the rest of the expansion uses this one
                // snapshot even if sharedPlaylist is reassigned meanwhile.
                final Playlist base = sharedPlaylist;
                String basePlaylistId = null;
                if (base != null) {
                    basePlaylistId = base.id;
                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException for an id it cannot find; the 0 default
                    // names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the service-wide flag is checked here; a cancel that arrives during
                    // expansion is seen through expander.isCancelled further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else  if (base != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before any work so
                            // onStartCommand and onDestroy can cancel it while expand runs; it
                            // inherits folder, artwork, author and album from the base.
                            expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = base.folder;
                                expander.artwork = base.artwork;
                                expander.author = base.author;
                                expander.album = base.album;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Because the cancel check comes first, a cancel delivered during expand turns
                    // even a built playlist into CANCELLED_EXPANDING and leaves sharedPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before sharedPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs inline in the same worker call, after the expanded
                        // broadcast, so within one intent the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // Without a loaded base there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Setting SAVING first keeps onDestroy from cancelling the store; savePlaylist
                // repeats this only for valid input, so a null sharedPlaylist or a bad filename
                // goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so
	 * a cancel takes effect while an earlier request is still being handled rather than waiting
	 * behind it. It marks the store CANCELLED directly, cancels the expander and stops the
	 * service; the cancel intent still goes to super and later reaches onHandleIntent, which does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Creates a new store in the field so a cancel can reach it, then returns a playlist only when
     * the load neither failed nor was cancelled and the stored timestamp is within
     * maxAgeMillisecs. The clock is read before loading, so the time spent loading does not count
     * toward the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 3600000 ms before
                    // now, the difference is 3600000, which is in range, so the status becomes
                    // FRESH; a timestamp in the future gives a negative difference and STALE; a
                    // maxAgeMillisecs of 0 or less skips the age check.
                    final long diffSecs = currentTimeMillis - playlistStore.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((diffSecs >= 0) && (diffSecs <= maxAgeMillisecs)))
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the loaded playlist before onHandleIntent
						// publishes it through sharedPlaylist and the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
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
     * Writes the given playlist through a new store held in the field and broadcasts
     * PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an IOException from
     * save all end in the shared ERROR_SAVING path at the bottom.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
		
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the prefix that every ACTION_* and broadcast string above begins with.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.";
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included so receivers can tell which phase failed; the filename
     * and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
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

    /**
     * putStatus uses commit, which writes synchronously, so a readStatus call from another
     * component made after setStatus returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other classes set or clear the playlist that later EXPAND and SAVE requests work on.
     */
    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
