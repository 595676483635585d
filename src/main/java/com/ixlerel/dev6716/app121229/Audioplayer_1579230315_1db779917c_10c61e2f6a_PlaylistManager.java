/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches on
 * the action: LOAD reads a stored playlist through a PlaylistStore and rejects it when it is older
 * than a maximum age, EXPAND rebuilds the current playlist from four string-array resources with a
 * PlaylistExpander and can then save it, and SAVE writes the current playlist to a file. Every
 * status change goes through setStatus, which keeps it in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it without
 * a service instance. The last loaded or expanded playlist is held in a static field with static
 * getters. Cancel requests are caught in onStartCommand on the main thread, which flags and
 * cancels the running loader and expander while the worker is still busy.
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

public class Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager extends IntentService {
    /**
     * Action strings use this longer prefix, while the extra keys below use BASE_ACTION_PREFIX, so
     * the two sets of keys never collide.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.";
    private static final String BASE_ACTION_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager.";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; a LOAD intent gets this maximum age when it carries
     * no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    private static final String STATE_PREFS = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager";

    public static final String ACTION_BROADCAST_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = BASE_ACTION_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = BASE_ACTION_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = BASE_ACTION_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = BASE_ACTION_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = BASE_ACTION_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * SAVE writes whatever it holds.
     */
    private static Playlist sCurrentPlaylist;

    private LocalBroadcastManager mBroadcaster;

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * the same reason applies to the fields below.
     */
    private volatile boolean mCancelled;

    private volatile Playlist.PlaylistExpander mExpander;

    private volatile Playlist.PlaylistStore mLoader;

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    public Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager() {
        super("Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager");
    }

    /**
     * A maximum age of 0 switches off the staleness check in loadPlaylist, because that check only
     * applies when the age limit is greater than 0.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the store was cancelled or failed, when the file is missing or unreadable,
     * or when the data is stale; in each case except a cancel or silent failure the matching
     * status is recorded first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistStore();
        if (mLoader != null) {
            try {
                // The time is taken before load runs, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    long age = now - mLoader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp two days old, age is
                    // about 172,800,000, so the status becomes STALE; a timestamp in the future
                    // gives a negative age and is also treated as stale.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = mLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // updates sCurrentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static and takes any ContextWrapper, so activities can query the persisted status; it
     * returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        // The stored string must match a PlaylistStatus constant name, because valueOf rejects any
        // other.
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the store and ends in ERROR_SAVING plus an
     * error broadcast, as does an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                mLoader = new Playlist.PlaylistStore(playlist);
                if (mLoader == null) {
                    return;
                }
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writing to preferences as well as the field lets other components see the status through
     * readStatus; commit writes synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The status extra always carries the current mStatus name; filename and playlist id are added
     * only when non-null, so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, since an expand replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand may save its result afterwards.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is pending or running and no save is in
        // progress, so a save under way is not cut short when the service is destroyed.
        if (!(mStatus == PlaylistStatus.SAVING || mLoader == null || (!mLoader.isPending() && !mLoader.isRunning()))) {
            mLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist newPlaylist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent age extra falls back to one day; createLoadIntent always sends 0
                // instead, which disables the check.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                newPlaylist = loadPlaylist(filename, maxAgeInMillis);
                // Cancellation is tested before the result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (this.mCancelled || ((this.mLoader != null && this.mLoader.isCancelled()) || (this.mExpander != null && this.mExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sCurrentPlaylist = newPlaylist;
                        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        mBroadcaster.sendBroadcast(broadCastIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE or
                    // NOT_FOUND as left by loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist held in the static field, so a LOAD or
                // setCurrentPlaylist must have supplied one first; otherwise it ends in
                // ERROR_EXPANDING.
                Playlist previousPlaylist = sCurrentPlaylist;
                if (previousPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept aside so the error broadcasts after expansion can still name the
                // playlist being expanded.
                String previousPlaylistId = previousPlaylist.id;
                boolean save = false;
                // Each resource id defaults to 0, and getStringArray rejects 0, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only by the boolean extra; a null filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save = true;
                }
                newPlaylist = null;
                if (this.mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the previous playlist's id and title, and the
                        // next lines copy its other metadata, so the expanded playlist keeps the
                        // same identity.
                        mExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                        if (mExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            mExpander.description = previousPlaylist.description;
                            mExpander.artwork = previousPlaylist.artwork;
                            mExpander.author = previousPlaylist.author;
                            mExpander.link = previousPlaylist.link;
                            newPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, because onStartCommand or onDestroy may cancel the
                // expander while it runs.
                if (this.mExpander != null && this.mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sCurrentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        mBroadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs only after the expanded broadcast and the switch of
                    // sCurrentPlaylist, so a save failure does not undo the expansion.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and then SAVED or ERROR_SAVING.
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancelling is handled in onStartCommand, before the intent is queued.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would only see the cancel after the current job finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
