/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result by local broadcast. Every status change goes both to the status field
 * and to SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving can
 * check progress from any context. The static lastPlaylist carries data between requests: a
 * successful load or expand sets it, expand reads and then replaces it, and save writes it out. A
 * cancel request is caught in onStartCommand on the main thread, before queueing, and sets flags
 * that the worker checks after each load or expand.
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

public class Audioplayer_1579230981_c2a15969d1_210eb7ab7d_PlaylistManager extends IntentService {

    /**
     * Base for every action and broadcast name; getPrefix returns it so other code can build or
     * match the same strings.
     */
    private static final String PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230981_c2a15969d1_210eb7ab7d.PlaylistManager.";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
    /**
     * Name of the private preferences file where setStatus stores the status under PREFS_STATUS.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6716.app121229.Audioplayer_1579230981_c2a15969d1_210eb7ab7d.PlaylistManager";
    /**
     * Static so it survives between intents and service instances; set only through
     * setLastPlaylist after a successful load or expand.
     */
    private static Playlist lastPlaylist = null;
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast method dereferences it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and onStartCommand read or write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1579230981_c2a15969d1_210eb7ab7d_PlaylistManager() {
        super(Audioplayer_1579230981_c2a15969d1_210eb7ab7d_PlaylistManager.class.getSimpleName());
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1579230981_c2a15969d1_210eb7ab7d_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the store was not cancelled, did not fail, and is young
     * enough; otherwise it returns null. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING,
     * or stays LOADING when the store reports cancelled or failed without throwing. Example:
     * maxAgeMilliSecs 1000 and a timestamp 1500 ms before now gives age 1500, so status is STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist rval = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // A timestamp later than now gives a negative age, which counts as stale
                        // unless the limit is 0 or less.
                        long age = now - loader.timestamp;
                        if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                            rval = this.loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent stores it
                            // in lastPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(rval);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rval;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException from save() ends the same way. Only a completed save sets SAVED
     * and sends the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this store alone, though a cancel intent
            // still marks it cancelled.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * setStatus returns; the enum name stored here is what readStatus parses back.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, value.name());
                spe.commit();
            }
        }
    }

    /**
     * The field feeds the STATUS extra of error and not-loaded broadcasts; the stored copy feeds
     * the static queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf expects a constant
     * name as written by saveStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            final String value = sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(value);
        }
        return rval;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save of the result.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name tells receivers which step failed; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    //
    // Service overrides
    //

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled unless a save is in progress, so saves are not
        // cut off; a running or pending expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored even for an invalid filename, which then moves straight to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a limit of 86400000 ms, that is 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals overrides the load result, and is reported
                    // as an error with CANCELLED_LOADING.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so receivers that call
                            // getLastPlaylist see the new playlist.
                            setLastPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(i);
                        } else {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                            // the store failed without an exception.
                            i.putExtra(EXTRA_STATUS, this.status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // The expansion works from the playlist of the last successful load or expand;
                    // with none, it fails with ERROR_EXPANDING.
                    final Playlist origPlaylist = lastPlaylist;
                    final String error_id = origPlaylist != null
                            ? origPlaylist.id
                            : null;
                    if (origPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, error_id);
                    } else {
                        // Absent resource-id extras read as 0.
                        final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsId = intent
                                .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String toFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this check, but savePlaylist then rejects it with
                        // ERROR_SAVING.
                        final boolean saveExpandedPlaylist = !"".equals(toFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before this point ends the request without
                        // building the expander.
                        if (this.cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPlaylist.id);
                            return;
                        } else {
                            if (origPlaylist != null) {
                                final Resources r = getResources();
                                if (r != null) {
                                    // Kept in a field so a cancel or onDestroy can stop it; the
                                    // original's metadata is copied over and the four resource
                                    // arrays are passed to expand().
                                    this.expander = new Playlist.PlaylistExpander(
                                            origPlaylist.id, origPlaylist.title);
                                    if (this.expander != null) {
                                        final String[] files = r.getStringArray(filesId);
                                        final String[] titles = r.getStringArray(titlesId);
                                        final String[] descriptions = r
                                                .getStringArray(descriptionsId);
                                        final String[] trackTypes = r.getStringArray(trackTypesId);
                                        this.expander.description = origPlaylist.description;
                                        this.expander.artwork = origPlaylist.artwork;
                                        this.expander.author = origPlaylist.author;
                                        this.expander.language = origPlaylist.language;
                                        expandedPlaylist = this.expander.expand(files, titles,
                                                descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // Cancellation takes precedence over a built result, so a cancelled
                        // expansion is reported even when expand() returned a playlist.
                        if ((this.expander != null && this.expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, error_id);
                        } else {
                            if (expandedPlaylist == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, error_id);
                            } else {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the expanded playlist, and lastPlaylist
                                // is replaced with the expanded one before EXPANDED is broadcast.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setLastPlaylist(expandedPlaylist);
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(i);
                                // The save runs after the EXPANDED broadcast and moves status on
                                // to SAVING, then SAVED or ERROR_SAVING.
                                if (saveExpandedPlaylist) {
                                    savePlaylist(expandedPlaylist, toFilename);
                                }
                            }
                        }
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again for valid input, or ERROR_SAVING when
                        // there is no playlist or filename.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // cancelling is handled in onStartCommand()
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
