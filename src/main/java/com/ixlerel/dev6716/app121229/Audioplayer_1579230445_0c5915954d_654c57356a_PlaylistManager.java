/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so other
 * components can poll it through readStatus, isLoading, isSaving and isExpanding. Results go out
 * as local broadcasts. A successful load or expand replaces the static currentPlaylist. Expand
 * reads that playlist as its source and save writes it out, so a load, expand or
 * setCurrentPlaylist must come first. Cancellation runs on the main thread in onStartCommand and
 * sets flags that the worker checks after loading or expanding.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name and, with a trailing dot, returned by
     * getActionPrefix, so changing it moves the stored status and the broadcast names.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager";
    private static final String ACTION_LOAD   = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register with it and not with the
     * Context.
     */
    private static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR                = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Extras use their own prefix, different from the actions, so senders must use these exact
     * keys.
     */
    private static final String EXTRA_PREFIX                    = "com.ixlerel.dev6716.app121229.PlaylistManager";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sets this to 0, which turns off the age check; an intent without it gets
     * the 24-hour default in onHandleIntent.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String SHARED_PREFS_NAME  = ACTION_PREFIX;
    private static final String SHARED_PREFS_STATUS= "STATUS";

    /**
     * Static, so every instance and every caller in the process shares it; it outlives the service
     * between requests.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore    loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; nothing here clears it, so it stays true for the life of this
     * service instance.
     */
    private volatile boolean                   cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager  broadcaster;

    /**
     * Creates an intent that starts this service to load the playlist with the given file name.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                   String  filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the staleness check, so a file of any age is accepted.
        i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    public Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager() {
        super("Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager");
    }

    /**
     * Load a playlist. Executed in the service's own (non-UI) thread.
     */
    private Playlist loadPlaylist(String filename,
                                  long   maxAgeMillis) {
        // Stays null when the load is cancelled, fails, is stale, is not found or throws; the
        // caller then sends PLAYLIST_NOT_LOADED or, if cancelled, an error.
        Playlist result = null;

        loader= new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The clock is read before the load, so age is measured from when the request
                // started, not from when reading finished.
                long now= System.currentTimeMillis();

                loader.load(this, filename);

                // No status is set here, so it stays LOADING as set by onHandleIntent, and that
                // value is what a not-loaded broadcast reports.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Example: now 1,000,000 and timestamp 900,000 give age 100,000, well under the
                // 86,400,000 default, so the playlist is fresh. A negative age means the timestamp
                // is in the future, and that is treated as stale too.
                long age= (now - loader.timestamp);

                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }

            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a Context can check progress.
     * It returns UNKNOWN if nothing was ever stored, and valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper  context) {
        PlaylistStatus result= PlaylistStatus.UNKNOWN;
        SharedPreferences  prefs= context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS)) {
            result= PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Adds the dot so that callers can append a suffix such as broadcast.PLAYLIST_LOADED directly.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist= current;
    }

    private void savePlaylist(Playlist playlist,
                              String   filename) {
        // A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
        // broadcast without touching storage.
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While this status is SAVING, onDestroy leaves the store alone, so a save under way is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so that onStartCommand and onDestroy can reach the store in use.
        loader= new Playlist.PlaylistStore(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both copies must change together: broadcastError and the not-loaded broadcast read the
     * field, while other components read the persisted copy. Call this before broadcasting so the
     * broadcast carries the new value.
     */
    private void setStatus(PlaylistStatus state) {
        status= state;
        saveStatus(SHARED_PREFS_STATUS, state);
    }

    private void broadcastPlaylistSaved(String  filename) {
        Intent i= new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void saveStatus (String key, PlaylistStatus state) {
        SharedPreferences prefs= getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor  editor= prefs.edit();

            if (editor!= null) {
                editor.putString(key, state.name());
                // commit writes synchronously, blocking the worker thread, so the value is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String  filename,
                                String  playlistID) {
        Intent i= new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Takes the current field, so receivers see whatever setStatus stored just before, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper  context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading (ContextWrapper  context) {
        PlaylistStatus  state= readStatus(context);

        // EXPANDING counts as loading.
        return ((state == PlaylistStatus.LOADING) ||
                (state == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving (ContextWrapper  context) {
        PlaylistStatus  state= readStatus(context);

        // EXPANDING also counts as saving, since the expand path can end in savePlaylist.
        return ((state == PlaylistStatus.SAVING) ||
                (state == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running store is cancelled, and only when no save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The service's main worker method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time, in arrival order, on a single
        // worker thread.
        if (intent != null) {
            final String action= intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename= intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis= intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000);	// 24 hours

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation from any of three sources discards even a successfully loaded
                // playlist and reports CANCELLED_LOADING instead.
                if (!cancelled &&
                    ((loader == null) || ! loader.isCancelled()) &&
                    ((expander == null) || ! expander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on this success path, so a failed or
                            // cancelled load keeps the previous playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i= new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; it reads LOADING when the store failed or was cancelled without
                        // an exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the whole expansion uses one source even if setCurrentPlaylist
                // runs meanwhile.
                Playlist    source= currentPlaylist;

                if (source != null) {
                    String  sourceID= source.id;
                    Playlist dest= null;					// remains null if cancelled, if some instance check is negative, if the resources cant be accessed or if the expander fails
                    // A missing extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException, so senders must pass all four array ids.
                    int     filesResID= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int     trackTypesResID= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int     titlesResID= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int     descriptionsResID= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String  filename= intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the save flag true, a null filename gives true, because
                    // "".equals(null) is false; savePlaylist then reports ERROR_SAVING. Only an
                    // empty filename or a false flag skip the save.
                    boolean saveToNotEmptyFile = (! "".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources   res= getResources();

                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // during expand.
                            expander= new Playlist.PlaylistExpander(source.id, source.title);

                            if (expander != null) {
                                String[]    files= res.getStringArray(filesResID);
                                String[]    titles= res.getStringArray(titlesResID);
                                String[]    desciptions= res.getStringArray(descriptionsResID);
                                String[]    trackTypes= res.getStringArray(trackTypesResID);

                                // The source's metadata is copied so the expanded playlist keeps
                                // it; the four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expander.title = source.title;
                                expander.folder = source.folder;
                                expander.description = source.description;
                                expander.options = source.options;

                                dest= expander.expand(files, titles, desciptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand overrides any result, and currentPlaylist is left
                    // unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceID);
                        return;
                    }

                    if (dest != null) {
                        // The order is: set EXPANDED, notify AudioService, replace currentPlaylist
                        // and broadcast, then optionally save. A save changes the final status to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(dest);

                        if (dest != null) {
                            Intent i= new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = dest;
                            i.putExtra(EXTRA_PLAYLIST_ID, dest.id);

                            broadcaster.sendBroadcast(i);
                        }

                        if (saveToNotEmptyFile) {
                            savePlaylist(dest, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceID);
                        return;
                    }
                }
                else {
                    // No playlist was loaded, expanded or set, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String  filename= intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist, meaning nothing was loaded or set, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL request
     * takes effect while the worker is still busy. stopSelf leads to onDestroy, and super still
     * queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled= true;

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
