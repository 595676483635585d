/*
 * Runs playlist work for the app as a queued IntentService: it loads a playlist from a file,
 * rebuilds the current playlist from string-array resources, and saves it back to a file, one
 * request at a time on the worker thread in onHandleIntent. Each step records a status both in a
 * volatile field and in private SharedPreferences, so other components can query it through the
 * static readStatus, isLoading and isSaving without binding to the service. Results go out as
 * local broadcasts that carry a filename, a playlist id or a status name. The loaded or expanded
 * playlist is kept in a static field shared with the rest of the process. A CANCEL intent is
 * caught in onStartCommand on the main thread, which sets flags that the running handler checks
 * once its current work returns.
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

public class Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives this service instance, which stops itself once its queue
   * drains; load and expand set it, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never reset within an instance; checked after a load and
   * before an expansion.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status. Error and not-loaded broadcasts send its name, and
   * onDestroy uses it to leave a running save alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager() {
    super("Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager");
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String path) {
    Intent localIntent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.LOAD", null, context, Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", path);
    localIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error; the last three set
   * STALE, NOT_FOUND or ERROR_LOADING, while cancel or failure leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String path, long timeLimit) 
  {  
  	 Playlist playlist = null;  	
  	 // The store goes into the field before load() so that a CANCEL on the main thread can mark it
  	 // cancelled while it is loading.
  	 loader = new Playlist.PlaylistStore();
  	 if (loader == null) {
  	   return playlist;
  	 }
  	 try {
      // The time is taken before load(), so the time spent opening does not count toward the
      // file's age.
      long currentTime = System.currentTimeMillis();      
      loader.load(this, path);
      // Returns without setting a status; onHandleIntent then checks loader.isCancelled to tell a
      // cancel apart from a failure.
      if ((loader.isCancelled()) || (loader.hasFailed()))
      {
      	return playlist;
      }      
      long timeDifference = currentTime - loader.timestamp;
      // A negative difference means the timestamp is in the future, and that also counts as stale.
      // For example, with a limit of 86,400,000 and a file stamped 90,000,000 ms before now, the
      // result is STALE. A limit of 0 or less skips the check.
      if ((timeLimit > 0L) && ((timeDifference < 0L) || (timeDifference > timeLimit))) {
      	setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before onHandleIntent replaces currentPlaylist and broadcasts
      // PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }    
    return playlist;  	
  }
  
  /**
   * Reads the value that saveStatus stored, so state is visible even when no instance is running;
   * returns UNKNOWN if nothing was ever stored.
   */
  static PlaylistStatus readStatus(ContextWrapper state) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = state.getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) 
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit() writes synchronously on the calling thread, which is the worker thread here.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String statusName = value.name();
        editor.putString(key, statusName);
        editor.commit();
      }
    }
  }
  
  /**
   * Every status change goes through here so that the field and the stored value agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String path)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * The status extra reads the current field, so callers set the status first. The path and id
   * extras are added only when they are non-null.
   */
  private void broadcastError(String path, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", status.name());
    if (path != null) {
      broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", path);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper state) {
    return readStatus(state) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper state) {
    PlaylistStatus status = readStatus(state);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper state) {
    PlaylistStatus status = readStatus(state);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // onHandleIntent depends on this manager, and onCreate runs before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
   // Load and expansion are cancelled on destroy, but a store doing a save is not marked
   // cancelled.
   if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
   {
    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
   }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      Intent broadcastIntent;
      Playlist playlist;
      String path;
      // LOAD: when the max-age extra is absent it defaults to 86,400,000 ms, which is 24 hours.
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        path = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
        long timeLimit = intent.getLongExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename fails at once with ERROR_LOADING, before any store is
        // created.
        if ((path == null) || ("".equals(path))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(path, null);
          return;
        }
        playlist = loadPlaylist(path, timeLimit);
         // Cancellation is checked before the null result so that a cancelled load reports
         // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
         if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(path, null);
          return;
        }
        else
        {
          // Also catches a store marked cancelled directly by CANCEL or onDestroy, and an expander
          // left cancelled by an earlier EXPAND in this instance.
          if (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(path, null);
            return;
          }
        }
        if (playlist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced only on success; a failed load keeps the previous one.
          setCurrentPlaylist(playlist);
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", path);
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store
          // failed without throwing.
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", path);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else
      	if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND needs a current playlist from an earlier load or expansion; without one it
        // reports ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        playlist = getCurrentPlaylist();
        String playlistId = null;
        Resources resources; 
        if (playlist != null) {
          playlistId = playlist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;//only if playlist is null and set ERROR_EXPANDING
        }
        
        // Four string-array resource ids supply the per-track files, titles, descriptions and
        // types for the expander; each defaults to 0 when its extra is absent.
        int filesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        path = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
        // Saving needs both the flag and a filename other than ""; a null filename passes this
        // test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(path)) && (intent.getBooleanExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (playlist != null) {
          resources = getResources();
          if (resources != null) {
            // Stored in the field before expand() so that a CANCEL can stop it mid-run.
            expander = new Playlist.PlaylistExpander(playlistId, playlist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander currentExpander = expander;
              currentExpander.title = playlist.title;
              currentExpander.description = playlist.description;
              currentExpander.author = playlist.author;
              currentExpander.artwork = playlist.artwork;
              expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // Order on success: EXPANDED status, AudioService notified, shared playlist replaced and
        // PLAYLIST_EXPANDED sent, then the optional save, which moves the status on to SAVING and
        // then SAVED or ERROR_SAVING.
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expanded);
            broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } 
          if (saveAfterExpanding) {
            savePlaylist(expanded, path);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there is none
        // or the filename is empty.
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        path = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, path);
      } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.CANCEL".equals(action)) {
      	// cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * On success broadcasts PLAYLIST_SAVED with the path; on an IOException broadcasts ERROR with
   * the path and ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String path) {
    if ((playlist == null) || (path == null) || ("".equals(path))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
      return;
    }
    // Set again here because the EXPAND path reaches this method with the status at EXPANDED.
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a later CANCEL marks this save's store.
    loader = new Playlist.PlaylistStore(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, path);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(path);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(path, null);
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
   * is busy; the intent still reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The flags set above let the running handler return with a cancel status.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
