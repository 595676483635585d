/*
 * Runs playlist work on a background worker. Each intent does one job: it loads a stored playlist
 * from a file, expands the current playlist with track data from string array resources, or saves
 * the current playlist to a file, while a cancel intent stops the work in progress. Each step
 * records its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * static helpers can read it from other components. Results go out as local broadcasts that carry
 * the filename, the playlist id or the status. A loaded or expanded playlist becomes the static
 * current playlist that expand and save read, so both fail until a load or setCurrentPlaylist has
 * provided one.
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
 * As an IntentService, onHandleIntent runs one intent at a time on a single worker thread, while
 * onStartCommand runs on the main thread as each intent arrives.
 */
public class Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the request actions and the broadcast actions; getActionPrefix exposes it
     * so receivers can build or match these names.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230901_6e8bd24f8a_c1678107d5.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus stores the last status under the key
     * STATUS.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev6716.app121229.Audioplayer_1579230901_6e8bd24f8a_c1678107d5.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";

    /**
     * Static so that it outlives the service instance, which an IntentService stops once its queue
     * is empty; it is set after a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read or cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and checked between the steps of load and expand; it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, used for EXTRA_STATUS in broadcasts and by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager() {
        super("Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, whereas an intent without this extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without being cancelled or failing and passes
     * the age check; AudioService is told about it before the return. Every other path returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaves status
     * unchanged if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null)
            return null;

        // playlist could get loaded OR not loaded OR file not found OR failed loading
        try {
            // The reference time is taken before the load, so time spent loading does not count
            // toward the age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // how old is the stored playlist?
            long loadedPlaylistAge = now - playlistLoader.timestamp;
            // With the default limit of 86400000 ms, a file stamped 3600000 ms ago has an age of
            // 3600000 and loads, while one stamped 90000000 ms ago is STALE. A negative age, from
            // a timestamp later than now, is also STALE unless maxAgeMilliSecs is 0 or less.
            if (maxAgeMilliSecs <= 0 || (loadedPlaylistAge >= 0 && loadedPlaylistAge <= maxAgeMilliSecs)) {

                // load complete list from file
                loadedPlaylist = playlistLoader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // hand the loaded playlist to the service
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            else {
                // nothing loaded, was too old
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fnf) {
            // A missing file is not broadcast as an error; onHandleIntent reports it as
            // PLAYLIST_NOT_LOADED with status NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so other components see the service's progress
     * without binding to it; the result is UNKNOWN when nothing has been stored. The stored text
     * must name a PlaylistStatus constant, because valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage. Otherwise it moves through SAVING to SAVED and broadcasts
     * PLAYLIST_SAVED, or moves to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning the field lets onDestroy see this store; onDestroy leaves it running while
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the same value, so static readers and broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error goes out under one action, and receivers tell the cases apart by EXTRA_STATUS,
     * which is taken from the status field; setStatus must therefore run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, so a status such as EXPANDING stays visible until a
     * later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // never abort saving
        if (status != PlaylistStatus.SAVING) {
            // A load that is still pending or running is flagged CANCELLED directly through its
            // state field.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before validation, so an empty filename ends in ERROR_LOADING instead of
                // leaving the previous status in place.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, stored playlists older than one day (24 * 60 * 60 * 1000 ms)
                // are treated as STALE; createLoadIntent always supplies 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 86400000

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel intent can arrive while loadPlaylist runs; in that case any returned
                // playlist is dropped and CANCELLED_LOADING is reported instead of a result.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Status here holds the reason left by loadPlaylist, so receivers can tell a stale
                // file from a missing or unreadable one.
                if (playlist == null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                else if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.setCurrentPlaylist(playlist); // make the loaded playlist the current playlist
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                // The expand works on whichever playlist is current at this moment, whether it
                // came from a load or from setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                // track data comes as string array resources
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each id defaults to 0 when its extra is absent; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so all four extras
                // are needed.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING after the expand has already succeeded.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Resources res;
                Playlist expandedPlaylist = null;
                // cancelled is tested only once, before the expand; a cancel that arrives during
                // the expand reaches the expander through onStartCommand and is caught by the
                // isCancelled check afterwards.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null && (res = getResources()) != null) {
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // copy settings from the bundled playlist, then expand
                        playlistExpander.options = currentPlaylist.options;
                        playlistExpander.options = currentPlaylist.options;
                        playlistExpander.options = currentPlaylist.options;
                        playlistExpander.options = currentPlaylist.options;

                        // This runs on the worker thread, so onStartCommand can cancel the
                        // expander while the call is in progress.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                    }
                }
                // Cancellation is checked before the result, so an expand that finished after a
                // cancel is dropped and the current playlist is left unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // The order matters: the service gets the expanded playlist first, then it
                    // replaces the current playlist and PLAYLIST_EXPANDED is sent, and only then
                    // is it saved, so a failed save does not undo the expand.
                    setStatus(PlaylistStatus.EXPANDED);

                    // refresh playlist used in service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // expanded version is now the currently used version
                        Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        resultIntent.putExtra(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when no playlist was built; receivers get ERROR_EXPANDING with the
                    // id of the playlist that was current.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set before savePlaylist checks its arguments, so a missing current playlist or
                // filename moves the status from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1579230901_6e8bd24f8a_c1678107d5_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each intent before it is queued, which lets a cancel act while another intent
        // is still being handled.
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_CANCEL.equals(action)) {
            // The flag makes a load in progress report CANCELLED_LOADING after loadPlaylist
            // returns, and it stops any later expand in this service instance before it starts.
            cancelled = true;
            if (playlistLoader != null) {
                // always(!) stop loading of playlist (cancelled == break loops of onHandleIntent)
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                // stop expanding
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any pending or running loader or expander
            // again; the cancel intent is still handed to super, which queues it like any other.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
