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
 * Handles load, expand and save requests one at a time on a worker thread. Results go out as local
 * broadcasts, and each status change is also persisted to preferences so the static isX/getStatus
 * checks can read it from any context.
 */
public class Audioplayer_1579230857_f626c466d1_08000c1175_PlaylistManager
        extends IntentService {

    /**
     * Cancel is acted on in onStartCommand, on the main thread. If it waited in the intent queue,
     * it would only run after the job it is meant to stop.
     */
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    /**
     * Sent when a {@link Playlist} is successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a previously saved {@link Playlist} is loaded into memory.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a {@link Playlist} is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a {@link Playlist} is not loaded into memory. It includes also
     * the {@link PlaylistStatus} that caused the event.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    /**
     * Name of the preferences the status is stored in.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6716.app121229.Audioplayer_1579230857_f626c466d1_08000c1175.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
    /**
     * Key to be used in various preferences.
     */
    private static final String STATUS = "STATUS";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    /**
     * Maximum age of a loaded {@link Playlist} before it is treated as STALE.
     * A value of 0 disables the check.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * When set to <b>true</b>, this extra is used to automatically saving an
     * expanded {@link Playlist}.
     * <p>
     * Default value is <b>false</b>.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * One day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * EXPAND reads it as input and replaces it with the expanded playlist.
     */
    private static Playlist currentPlaylist; // The currently loaded playlist
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel a running store.
     */
    private volatile Playlist.PlaylistStore pls; // The storage unit used with playlists
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel request and read by the worker. Nothing in this class
     * clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander pex;

    public Audioplayer_1579230857_f626c466d1_08000c1175_PlaylistManager() {
        super(Audioplayer_1579230857_f626c466d1_08000c1175_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an {@link Intent} that can load a particular {@link Playlist}.
     *
     * @param context  The context used for the {@link Intent} to use for
     *                 target selection.
     * @param filename The file we want to load.
     * @return The {@link Intent}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1579230857_f626c466d1_08000c1175_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 disables the age check for loads built here. An intent without this extra falls back
        // to DEFAULT_MAX_AGE_MILLISECS, which is one day.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Try to load a saved playlist from the local store.
     *
     * @param filename       Filename of our playlist.
     * @param maxAgeMillisec The maximum age of the playlist before considering it a
     *                       stale one. A value of 0 disables the check.
     * @return A {@link Playlist} or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        PlaylistStatus status;
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this store as cancelled while it loads.
        pls = new Playlist.PlaylistStore();
        if (pls != null) {
            try {
                long age;
                // The time is taken before loading, so the duration of the load itself does not
                // count toward the age.
                final long currentTime = System.currentTimeMillis();
                pls.load(this, filename);

                // A cancelled or failed load returns null without changing the status.
                // onHandleIntent then sorts out cancellation.
                if (!pls.isCancelled() && !pls.hasFailed()) {
                    // Example: maxAgeMillisec 86,400,000 and a timestamp 90,000,000 ms old gives
                    // STALE. A negative age means a timestamp in the future, which is also treated
                    // as STALE.
                    age = currentTime - pls.timestamp;
                    if (maxAgeMillisec > 0
                            && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so onHandleIntent sends BROADCAST_PLAYLIST_NOT_LOADED with
                        // STALE as its status.
                        return playlist;
                    }

                    playlist = pls.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from a catch block, so status is always assigned here.
            setStatus(status);
        }

        return playlist;
    }

    /**
     * @return The {@link PlaylistStatus} stored in the {@link #PREFS_NAME}
     * preferences or {@link PlaylistStatus#UNKNOWN} if it's not set.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A method returning a literal, so it can be used by the static field initializers above
     * regardless of their order.
     */
    public static String getPackagePrefix() {
        return "com.ixlerel.dev6716.app121229.Audioplayer_1579230857_f626c466d1_08000c1175.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores a {@link Playlist} to a file.
     *
     * @param pl       The playlist to store.
     * @param filename The filename the stored playlist will have.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        // A null or empty filename still sends BROADCAST_ERROR, but the FILENAME extra is left out
        // when the filename is null.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the store is created, which tells onDestroy not to cancel a
            // save in progress.
            setStatus(PlaylistStatus.SAVING);
            pls = new Playlist.PlaylistStore(pl);
            if (pls == null) {
                return;
            }

            try {
                pls.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of this class and stores it in the preferences.
     *
     * @param st {@link PlaylistStatus}
     */
    private void setStatus(final PlaylistStatus st) {
        status = st;
        storeStatus(STATUS, status);
    }

    /**
     * Broadcasts that a {@link Playlist} is saved.
     *
     * @param filename The filename of the {@link Playlist} is saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Append a key-value pair to the {@link #PREFS_NAME} preferences.
     *
     * @param key   The key.
     * @param value The value.
     */
    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor preferencesEditor = prefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename   The filename involved, or null.
     * @param playlistId The id of the {@link Playlist} involved, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the in-memory status, so callers set the error status before calling this.
        i.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * @return The {@link Playlist} currently in use. Could be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the current status of this class is
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param ctx
     * @return <b>true</b> if it is, <b>false</b> if it's not.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        boolean isExpanding = false;
        final PlaylistStatus currentStatus = getStatus(ctx);
        if (currentStatus == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * Checks if the current status of this class is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param ctx
     * @return <b>true</b> if it is, <b>false</b> if it's not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        boolean isLoadingOrExpanding = false;
        final PlaylistStatus currentStatus = getStatus(ctx);
        if (currentStatus == PlaylistStatus.LOADING) {
            isLoadingOrExpanding = true;
        } else if (currentStatus == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    /**
     * Checks if the current status of this class is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param ctx
     * @return <b>true</b> if it is, <b>false</b> if it's not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        boolean isSavingOrExpanding = false;
        final PlaylistStatus currentStatus = getStatus(ctx);
        if (currentStatus == PlaylistStatus.SAVING) {
            isSavingOrExpanding = true;
        } else if (currentStatus == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load is marked cancelled, and the
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING
                && pls != null && (pls.isPending()
                || pls.isRunning())) {
            pls.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (pex != null && (pex.isPending()
                || pex.isRunning())) {
            pex.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // Shadows the store field. this.pls below refers to the store.
                Playlist pls;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pls = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation wins over the result: even a loaded playlist is discarded and
                    // currentPlaylist is left untouched.
                    if (cancelled
                            || (this.pls != null && this.pls.isCancelled())
                            || (pex != null && pex.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pls == null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } else if (pls != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pls;
                        i.putExtra(FILENAME, filename);
                        i.putExtra(PLAYLIST_ID, pls.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);

                final String[] urls, titles, artists, mbids;
                int filesArrayId, titlesArrayId, descriptionsArrayId, trackTypesArrayId;

                // Expansion works on whatever playlist is current. With none loaded, it ends with
                // ERROR_EXPANDING and the playlist id is left out of the broadcast.
                final Playlist unexpanded = currentPlaylist;
                String unexpandedPlaylistId = null;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                unexpandedPlaylistId = unexpanded.id;

                // All four array ids are needed. The default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                filesArrayId = intent.getIntExtra(FILES_RES_ID, 0);
                titlesArrayId = intent.getIntExtra(TITLES_RES_ID, 0);
                descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
                        0);
                trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID,
                        0);

                final String filename = intent.getStringExtra(FILENAME);
                // "".equals(null) is false, so a null filename still honours SAVE_AFTER_EXPANDING.
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING, false);
                }

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);

                    return;
                } else if (unexpanded != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // Assigned to the field before expand runs so a cancel on the main thread
                        // can reach it mid-expansion.
                        pex = new Playlist.PlaylistExpander(unexpanded.id,
                                unexpanded.title);
                        if (pex != null) {
                            urls = res.getStringArray(filesArrayId);
                            titles = res.getStringArray(titlesArrayId);
                            artists = res.getStringArray(descriptionsArrayId);
                            mbids = res.getStringArray(trackTypesArrayId);

                            // The expanded playlist keeps the metadata of the unexpanded one.
                            pex.author = unexpanded.author;
                            pex.description = unexpanded.description;
                            pex.description = unexpanded.description;
                            pex.artwork = unexpanded.artwork;
                            expanded = (pex.expand(urls, titles, artists, mbids)).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion never
                // replaces currentPlaylist.
                if (pex != null && pex.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here a SAVE request writes the expanded playlist.
                        currentPlaylist = expanded;
                        i.putExtra(PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so this takes effect
            // while another intent is still being handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pls != null) {
                    pls.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (pex != null) {
                    pex.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
