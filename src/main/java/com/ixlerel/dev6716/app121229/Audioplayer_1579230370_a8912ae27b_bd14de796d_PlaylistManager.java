/*
 * Runs playlist work one request at a time on the IntentService worker thread: it loads a stored
 * playlist, expands the current playlist from string-array resources, or saves it to a file.
 * onHandleIntent dispatches by action. Each path records progress through setStatus, which updates
 * the field and writes the status to private shared preferences, so the static queries can read it
 * without a service instance. Results go out as local broadcasts. The loaded or expanded playlist
 * sits in a static field that EXPAND and SAVE read later, so a load or setCurrentPlaylist must
 * come first.
 */
package com.ixlerel.dev6716.app121229;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.ixlerel.dev6716.app121229.PlaylistManager";
    /**
     * Also names the shared-preferences file that holds the status, so changing it makes
     * readStatus fall back to UNKNOWN for anything already stored.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev6716.app121229.Audioplayer_1579230370_a8912ae27b_bd14de796d.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	/**
	 * All four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/** Current playlist. Can be null */
	private static Playlist currentPlaylist;

	public Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager() {
		super("Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager");
	}
	
	/* package */ static Intent createLoadIntent(final Context in_context, final String in_fileName) {
		final Intent intent = new Intent(Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager.ACTION_LOAD,
		                                 null, in_context, Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager.EXTRA_FILENAME, in_fileName);
		// A max age of 0 makes loadPlaylist accept the stored copy whatever its timestamp; without
		// this extra, onHandleIntent would use its default of 86400000 ms instead.
		intent.putExtra(Audioplayer_1579230370_a8912ae27b_bd14de796d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the copy is stale, missing, unreadable, cancelled or failed; in the last
	 * two cases no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String in_fileName, final long in_max_age_millisecs) {
		Playlist playlist = null;
		if ( (loader = new Playlist.PlaylistStore()) != null) {
			try {
				// Taken before load() runs, so the time the load itself takes is not counted in
				// the age.
				final long millisecs_now = System.currentTimeMillis();
				loader.load(this, in_fileName);
				if (!loader.isCancelled() &&
				    !loader.hasFailed()) {
					// With a max age of 1000 and a timestamp 400 ms before now, age is 400 and the
					// copy is FRESH; with a timestamp in the future, age is negative and the copy
					// is STALE.
					final long age = millisecs_now - loader.timestamp;
					if ( (in_max_age_millisecs <= 0L) ||
					     ( (age >= 0L) &&
					       (age <= in_max_age_millisecs) )) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the status of this service last stored to shared preferences.
	 *
	 * @param in_context <code>ContextWrapper</code>
	 * @return Status of the service
	 */
	/* package */ static PlaylistStatus readStatus(final ContextWrapper in_context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = in_context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		// Ends with a dot, so callers can append an action suffix directly.
		return ACTION_PREFIX + ".";
	}
	
	/* package */ static void setCurrentPlaylist(final Playlist in_playlist) {
		currentPlaylist = in_playlist;
	}
	
	private void savePlaylist(final Playlist in_playlist, final String in_fileName) {
		// A null or empty name or a null playlist skips saving and goes straight to ERROR_SAVING
		// plus an error broadcast carrying the given name.
		if ( (in_playlist != null) &&
		     (in_fileName != null) &&
		     !"".equals(in_fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist.
			if ( (loader = new Playlist.PlaylistStore(in_playlist)) != null)
				try {
					loader.save(this, in_fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(in_fileName);
					// The early return means the error path below runs only for bad input or an
					// IOException.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(in_fileName, null);
	}
	
	/**
	 * Sets status of this service and stores new status to shared preferences too.
	 *
     * @param newStatus new status of this service
	 * @see PlaylistStatus
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field must be set before any broadcastError call, because that method sends the
		// field's current name as the status extra.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(final String in_fileName) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, in_fileName);
		broadcaster.sendBroadcast(msg);
	}
	
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit() writes before returning, so a readStatus call made right after sees the
        		// new value.
        		editor.commit();
        	}
        }
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast in this class goes through this manager, so only receivers registered in
    	// this app's process get them.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left alone; only a loader that is pending or running outside SAVING is
    	// marked cancelled.
    	if ( (status != PlaylistStatus.SAVING) &&
    	     (loader != null) &&
    	     (loader.isPending() ||
    	      loader.isRunning()))
    		loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    	if ( (expander != null) &&
    	     (expander.isPending() ||
    	      expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }

    private void broadcastError(final String in_fileName, final String in_playlistId) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at send time, so callers set the reason first.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (in_fileName != null)
			msg.putExtra(EXTRA_FILENAME, in_fileName);
		if (in_playlistId != null)
			msg.putExtra(EXTRA_PLAYLIST_ID, in_playlistId);
		broadcaster.sendBroadcast(msg);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

        		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default applies only when the extra is absent; createLoadIntent always sets
            	// 0.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ( (fileName != null) && !"".equals(fileName)) {
					// Try to load playlist 'fileName'.
	        		Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any of three signals counts as a cancel: the service flag, a cancelled
					// loader, or a cancelled expander still held in the field.
					if (!cancelled &&
					    ( (loader == null) || !loader.isCancelled()) &&
					    ( (expander == null) || !expander.isCancelled()) ) {
						// Broadcast the loaded playlist, if any.
						if (playlist != null) {
		        			if (playlist != null) {
								final Intent msg = new Intent();
	        					msg.setAction(BROADCAST_PLAYLIST_LOADED);
	        					msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        					// Stored before sending, so a receiver that calls
	        					// getCurrentPlaylist gets this playlist.
	        					currentPlaylist = playlist;
								msg.putExtra(EXTRA_FILENAME, fileName);
								msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(msg);
	        				}
	        				return;
	        			}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// Failed: broadcast that no playlist was loaded.
					final Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(msg);
				} else {
					// A null or empty file name is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = currentPlaylist;
	            Playlist expandedPlaylist = null;
	        	boolean saveAfterExpanding = false;
        		if (playlist != null) {
        		    final String playlistId = playlist.id;
	        		// Index order is files, titles, descriptions, track types, matching the
	        		// argument order of expand() below; the caller must supply all four ids.
	        		final int resids[] = {intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
	        				    		  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					        		      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					        		      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)};
	        		final String tempFileName = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null name still counts here, but savePlaylist then rejects it and reports
	        		// ERROR_SAVING.
	        		saveAfterExpanding = !"".equals(tempFileName) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		// Checked before any work starts, so a cancel that came earlier skips the
	        		// expansion.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		} else if (playlist != null) {
	        			final Resources resources = getResources();
	        			if (resources != null) {
	        				// Expand playlist.
	        				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        				if (expander != null) {
	            				final String[] files = resources.getStringArray(resids[0]);
	            				final String[] titles = resources.getStringArray(resids[1]);
	            				final String[] descriptions = resources.getStringArray(resids[2]);
	            				final String[] trackTypes = resources.getStringArray(resids[3]);
                                // Metadata the expander does not take in its constructor is copied
                                // across so the built playlist keeps it.
                                expander.description = playlist.description;
	            				expander.author = playlist.author;
	            				expander.artwork = playlist.artwork;
	            				expander.category = playlist.category;
	            				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
	        		}
	        		// A cancel that arrived during expand() discards the result, even though it
	        		// was built.
	        		if ((expander != null) && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
	        		}
	        		if (expandedPlaylist != null) {
	    				// Broadcast the expanded playlist, if any.
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService, currentPlaylist and the
	        			// broadcast get the expanded one.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        			if (expandedPlaylist != null) {
							final Intent msg = new Intent();
	        				msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				msg.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        				// The expanded playlist replaces the loaded one, so a later SAVE
	        				// writes the expanded version.
	        				currentPlaylist = expandedPlaylist;
	        				msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        				broadcaster.sendBroadcast(msg);
	        			}
	        			// The save runs after the EXPANDED broadcast, so the status moves on to
	        			// SAVING and then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding)
	            			// The expanded playlist has to be saved.
	            			savePlaylist(expandedPlaylist, tempFileName);
	        			return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
        		} else {
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; with nothing loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread while the worker may be busy, so a cancel takes effect here
		// rather than waiting in the queue behind the job it targets.
		if ( (intent != null) &&
		     ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Set state of loader/expander to cancelled.
			if (loader != null)
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();
        	// The cancel intent is still passed to super below and queued, but onHandleIntent
        	// ignores it.
        	stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */ static boolean isExpanding(final ContextWrapper in_context) {
		// Reads the persisted status, so it answers without a service instance and reports the
		// last status written.
		return (readStatus(in_context) == PlaylistStatus.EXPANDING);
	}
	
	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper in_context) {
		final PlaylistStatus status = readStatus(in_context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/* package */ static boolean isSavingOrExpanding(final ContextWrapper in_context) {
		final PlaylistStatus status = readStatus(in_context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

}
