/*
 * Loads, expands and saves playlists as queued intents on one worker thread, and reports each
 * outcome as a local broadcast. A LOAD fills the static current playlist. An EXPAND builds a
 * larger playlist from four string-array resources on top of the current one and may chain a save.
 * A SAVE writes the current playlist to a file. Every step goes through setStatus, which updates
 * both the volatile field that broadcasts read and the preference that the static predicates read,
 * while a CANCEL intent is acted on at once on the main thread.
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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is also stored in private SharedPreferences, so the static getters can report
 * progress without a running service.
 */
public class Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager extends IntentService {
    /**
     * IntentService uses this as the name of its worker thread, passed up in the constructor.
     */
    private static final String TAG = "Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager";
    // action strings
    private static final String ACTION_PREFIX =
        "com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.";
    /**
     * Matched against the incoming action in onStartCommand and onHandleIntent; any other action
     * does nothing in either.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // broadcast action strings
    private static final String BROADCAST_ACTION_BASE = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must register there to get these actions.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    // extra data keys
    private static final String EXTRA_KEY_BASE = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.";
    /**
     * Request extras read in onHandleIntent; FILENAME names the input file for LOAD and the output
     * file for EXPAND and SAVE.
     */
    private static final String EXTRA_FILENAME = EXTRA_KEY_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_BASE + "SAVE_AFTER_EXPANDING";
    // broadcast extra keys
    public static final String BROADCAST_EXTRA_STATUS = EXTRA_KEY_BASE + "STATUS";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_KEY_BASE + "PLAYLIST_ID";
    /**
     * This resolves to the same string as EXTRA_FILENAME, since both append FILENAME to
     * EXTRA_KEY_BASE.
     */
    public static final String BROADCAST_EXTRA_FILENAME = EXTRA_KEY_BASE + "FILENAME";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Builds an explicit intent aimed at this service; the caller still has to pass it to
     * startService for the load to be queued.
     */
    static Intent createLoadIntent(final Context context, final String inputFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inputFile);
        // Zero disables the age check in loadPlaylist, so a playlist loaded through this intent is
        // never rejected as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Name of the private preferences file that storeStatus writes and getStatus reads; both must
     * use it for the predicates to see the worker's status.
     */
    private static final String PLAYLISTMANAGER_STATUS_PREF_GROUP =
        "com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager";
    /**
     * This one key holds only the latest status, and each setStatus overwrites it.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be a
     * PlaylistStatus name, as storeStatus writes it, because valueOf throws on any other text.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
            PLAYLISTMANAGER_STATUS_PREF_GROUP,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                        PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * These read the stored preference rather than a service field, so they report the last status
     * written even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save assigns a new store here, so a cancel reaches only the most recent
     * one.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This field is static, so the playlist outlives each service instance. It is replaced after a
     * successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a CANCEL intent sets this, and nothing clears it, so every later step in this instance
     * sees the cancel; a new instance starts with false.
     */
    private volatile boolean stopRequested;
    public Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager() {
        super(TAG);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left alone here; only an unfinished load is flagged as cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whatever the current status is.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * CANCEL is handled here because onHandleIntent takes intents one after another, so a queued
     * cancel would wait behind the very work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                stopRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // IntentService's onDestroy quits its looper, so intents still queued behind the
                // current one are dropped.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, and the superclass queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This is stored before the extras are read, so isLoadingOrExpanding turns true as
                // soon as the worker takes this intent.
                setStatus(PlaylistStatus.LOADING);
                final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent
                    .getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename is reported as ERROR_LOADING. broadcastError then
                // leaves out a null filename.
                if (inputFile != null && !"".equals(inputFile)) {
                    // loadPlaylist returns null unless the file was read as FRESH, and it sets the
                    // status that explains any other result.
                    Playlist playlist = loadPlaylist(inputFile, maxAgeMillis);
                    // Any cancel request seen after the load wins, even if a playlist was read.
                    // The result is CANCELLED_LOADING instead of a loaded broadcast.
                    if (!stopRequested
                            && (playlistStore == null || !playlistStore
                                    .isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        BROADCAST_EXTRA_FILENAME, inputFile);
                                broadcastIntent.putExtra(
                                        BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                                // Receivers get the file name and the loaded playlist's id.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING. It
                            // stays LOADING if the store stopped without being cancelled.
                            broadcastIntent.putExtra(
                                    BROADCAST_EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    BROADCAST_EXTRA_FILENAME, inputFile);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries the filename and the status
                        // CANCELLED_LOADING.
                        broadcastError(inputFile, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when no playlist exists; ERROR_EXPANDING then replaces
                // it.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array IDs must be supplied. Zero is not a valid resource ID, and
                    // getStringArray throws on it.
                    final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleRes = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionRes = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeRes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. savePlaylist reports a null filename as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(outputFile)
                            && intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This is checked before any resources are read, so a cancel that arrived
                    // earlier skips the expansion work entirely.
                    if (stopRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // from the main thread while expand runs here.
                            expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(fileRes);
                                String[] titles = r.getStringArray(titleRes);
                                String[] descriptions = r.getStringArray(descriptionRes);
                                String[] types = r.getStringArray(typeRes);
                                // The current playlist's description, artwork, author and category
                                // are copied onto the expander; id and title went into its
                                // constructor.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, types)
                                                .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled in the meantime is discarded and currentPlaylist
                    // keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before any broadcast receiver and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before broadcasting, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            // The broadcast carries only the expanded playlist's id.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save starts after the EXPANDED broadcast, so listeners see EXPANDED
                        // before SAVED or the saving error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFile);
                        }
                    } else {
                        // Reached when resources were null or expansion produced no playlist; the
                        // error carries the original playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist there is nothing to name, so the error carries neither a
                    // filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before savePlaylist runs; on valid input savePlaylist stores SAVING again
                // before creating the store.
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded, the playlist is null and savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, outputFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * Installs the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast with the filename. The SAVING status keeps onDestroy from cancelling this
     * store.
     */
    private void savePlaylist(final Playlist playlist, final String outputFile) {
        // All three conditions must hold; otherwise control skips straight to the error at the
        // end.
        if (playlist != null && outputFile != null && !"".equals(outputFile)) {
            setStatus(PlaylistStatus.SAVING);
            // work on a copy of the playlist.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                // this shouldn't happen but we have to check anyway.
                return;
            }
            // On success the method returns inside the try, so only invalid input or an
            // IOException falls through to ERROR_SAVING.
            try {
                // The save runs on the worker thread. A CANCEL from onStartCommand can still mark
                // this store CANCELLED, because, unlike onDestroy, it does not check for SAVING.
                playlistStore.save(this, outputFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputFile);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFile, null);
    }
    /**
     * Both the field and the preference are updated. Broadcasts read the field, and the static
     * getters read the preference.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is written first, so a broadcast sent right after reads the new value.
        status = newStatus;
        storeStatus(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Every call passes PREF_KEY_STATUS, so this file holds a single entry.
     */
    private void storeStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(
                PLAYLISTMANAGER_STATUS_PREF_GROUP,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newStatus.name());
                // commit writes synchronously before returning, which is acceptable here because
                // callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
     * the age check, with the status then FRESH; every other outcome returns null.
     */
    private Playlist loadPlaylist(final String inputFile, final long maxAgeMillis) {
        Playlist playlist = null;
        // The store goes into the field before loading, so a CANCEL on the main thread can mark it
        // while load runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            // this shouldn't happen but we have to check anyway.
            return playlist;
        }
        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the playlist's age.
            long nowMillis = System.currentTimeMillis();
            playlistStore.load(this, inputFile);
            // A cancelled or stopped store yields null without changing the status.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                //stopped, so exiting
            } else {
                long elapsedMillis = nowMillis - playlistStore.timestamp;
                // For example, with a 24-hour limit a file stamped 25 hours ago gives 90000000 ms,
                // which is above 86400000, so the playlist is STALE. A timestamp in the future,
                // giving a negative elapsed time, is also STALE. A limit of zero or less accepts
                // any age.
                if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                    // this playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for a cancel, so
                    // it hears of the playlist even when the caller later gets CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before IOException because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }
        return playlist;
    }

    /**
     * Every failure and cancellation shares this one action; receivers tell them apart by the
     * status extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status current at send time. Filename and playlist ID are
        // added only when non-null.
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a successful save, when the status is already SAVED.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
