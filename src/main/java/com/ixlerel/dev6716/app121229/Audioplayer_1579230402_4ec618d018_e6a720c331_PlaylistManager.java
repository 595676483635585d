/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so other components can poll progress through the
 * static status helpers. A successful load or expand stores its result in the static
 * currentPlaylist, which later EXPAND and SAVE requests read, so a load must come first or those
 * requests end in an error status. CANCEL is handled in onStartCommand on the main thread: it sets
 * a flag and cancels the live store or expander, and the worker checks for cancellation after each
 * long step.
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

public class Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager extends IntentService {
    /**
     * Shared preferences file that setStatus writes to and readStatus reads from. It holds a
     * single STATUS key whose value is a PlaylistStatus constant name.
     */
    static final String PREFS_NAME								= "com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager";
    private static final String ACTION_PREFIX					= "com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.";
    private static final String STATUS                       = "STATUS";
	public static final String ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID			= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME				= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID			= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS					= "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";
	
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or cancel them on the main thread. fileStore is replaced on every load
	 * and save, and expander on every expand.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still there for EXPAND or SAVE after
     * the IntentService stops and a new instance starts.
     */
    private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
	 * accepted however old it is. A LOAD intent sent without this extra uses the 24-hour default
	 * instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	public Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager() {
		super("Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcasts sent through this manager reach only receivers in the same app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which applies when the
                // caller omits the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename skips loading and falls through to ERROR_LOADING and an
                // error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A CANCEL can arrive while loadPlaylist is running, so the result is checked
                    // against the flag and both cancellation markers before anything is published.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On a null result, status holds whatever loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING if the store reported failure.
                    // That name is sent along with the NOT_LOADED broadcast.
                    if (playlist != null)
                    {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local so the whole expansion works on one
                // playlist, even if setCurrentPlaylist replaces it meanwhile.
                final Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    final String playlistId = initialPlaylist.id;
                    // A missing resource-id extra leaves 0 here, and getStringArray cannot resolve
                    // 0, so it throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag set. A null filename still
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist playlist;
                    // cancelled is never reset within a service instance, so once CANCEL has been
                    // received, every later EXPAND handled by that instance ends here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else
                    {
                        if (initialPlaylist == null) {
                            playlist = null;
                        } else {
                            final Resources res = getResources();
                            if (res == null) {
                                playlist = null;
                            } else {
                                // The expander is stored in the field before expanding, so a
                                // CANCEL or onDestroy on the main thread can reach it while expand
                                // runs.
                                expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copying folder, source, link and sourceCount makes the
                                    // expanded playlist keep the loaded playlist's metadata, not
                                    // only its id and title.
                                    expander.folder = initialPlaylist.folder;
                                    expander.source = initialPlaylist.source;
                                    expander.link = initialPlaylist.link;
                                    expander.sourceCount = initialPlaylist.sourceCount;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    // Checked after expansion because expander.cancel() may have been called from
                    // the main thread while expand was running.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the
                        // expanded result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist with the expanded result means a later
                            // SAVE writes the expanded tracks.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when no playlist has been loaded. The error broadcast then carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
	public void onDestroy()
	{
		// A store that is still writing is left running while status is SAVING, so destroying the
		// service does not mark an unfinished save as cancelled. Any other pending or running
		// store is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && fileStore != null &&
				(fileStore.isPending() || fileStore.isRunning()))
		{
			fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
	 * at once even while the worker is busy. The intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the stored playlist only when the load neither failed nor was cancelled and the age
	 * test passes. In those two failure cases it returns null without changing status, and on the
	 * other null paths it sets STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillisecs)
	{
		Playlist result;
		fileStore = new Playlist.PlaylistStore();
		if (fileStore == null) {
			result = null;
		} else {
			long startTime = 0;
			try {
				// Age is measured from the time before the load. A timestamp later than that
				// gives a negative age, which counts as stale.
				startTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					result = null;
				} else {
					// a non-positive max age accepts the stored playlist regardless of its age
					final long age = startTime - fileStore.timestamp;
					// For example, with maxAge 86,400,000, startTime 1,000,000,000 and timestamp
					// 900,000,000, the age is 100,000,000, which is over the limit, so the result
					// is STALE. A timestamp of 950,000,000 gives an age of 50,000,000, which
					// passes, so the result is FRESH.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// readPlaylist is called only once the age test has passed, so a stale
						// playlist is never built.
						result = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist on the worker thread, before
						// onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					return result;
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast. The new store is
	 * kept in fileStore, where onDestroy checks it against the SAVING status.
	 */
	private void savePlaylist(Playlist playlist, 
			String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
    		fileStore = new Playlist.PlaylistStore(playlist);
    		if (fileStore == null) {
    			return;
    		} else {
        		try
                {
        			fileStore.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        			return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. If the stored string is not a
	 * PlaylistStatus constant name, PlaylistStatus.valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences statsPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (statsPrefs != null && statsPrefs.contains(STATUS))
		{
			final String resultString = statsPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultString);
		}
		return result;
	}

	/**
	 * The field supplies the status name for broadcasts in this instance, and the persisted copy
	 * lets other components read it through readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences statsPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (statsPrefs != null)
        {
            final SharedPreferences.Editor statsPrefsEdit = statsPrefs.edit();
            if (statsPrefsEdit != null)
            {
            	statsPrefsEdit.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast or
                // work that follows.
                statsPrefsEdit.commit();
            }
        }
    }

	/**
	 * These queries read only the persisted value, and nothing here resets it when the service
	 * stops, so they report the last status that was written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
