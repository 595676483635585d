/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that callers read through getPlaylist and set
 * through setPlaylist. Each step records a PlaylistStatus in both a field and SharedPreferences,
 * so other components can poll it with getStatus, isLoading, isExpanding and isSaving. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. EXPAND works
 * on whatever currentPlaylist holds, so a load or setPlaylist must come first. CANCEL is acted on
 * in onStartCommand on the main thread, where it sets the flags and store or expander states that
 * the worker checks between steps.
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

public class Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance; only a successful uncancelled load, a
   * successful expansion or setPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
   * name into the STATUS extra.
   */
  private volatile PlaylistStatus status;

  public Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager()
  {
    super("Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Passes a maximum age of 0, which loadPlaylist treats as accepting any stored playlist; an
   * intent without this extra gets the one-day default (86400000 ms) in onHandleIntent instead.
   */
  static Intent newLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.LOAD", null, context, Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.class);
    loadIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Returns the loaded playlist, or null when the store is cancelled or failed, the data is stale,
   * the file is missing or reading throws; all but the cancelled or failed case set a status.
   * Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age 90000000 > maxAge,
   * so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Assigned to the field before loading so a CANCEL arriving in onStartCommand can mark this
    // store cancelled mid-load.
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before opening, so time spent in load() does not count toward the age.
        long now = System.currentTimeMillis();
        this.store.load(this, filename);
        if (!this.store.isCancelled() && !this.store.hasFailed())
        {
          long age = now - this.store.timestamp;
          // a non-positive maximum age accepts any stored playlist
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent publishes the playlist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks; NOT_FOUND is kept apart from other I/O errors.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the status persisted by putStatus, falling back to UNKNOWN when no status has been
   * written; a stored string that is not a PlaylistStatus name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every action and broadcast string used here begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * plus an error broadcast; only a completed save returns early with SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store == null) {
        return;
      }
      try
      {
        this.store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the stored value stay equal.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * commit writes synchronously, so the status is persisted before the caller's next step runs;
   * the preferences name matches the one getStatus reads.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from this.status, so setStatus must run first, as it does before each
   * call here.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created in onCreate, which runs before any onHandleIntent, so the broadcasts below always
    // have a manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // stop unfinished work unless a save is in progress
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning()))) {
      this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    // The expander is cancelled whatever the status, unlike the store.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the filename is checked, so an empty or missing filename moves from LOADING
      // straight to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the three cancellation signals wins over the load result and yields
        // CANCELLED_LOADING.
        if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          // Load returned null without cancellation; the STATUS extra holds what loadPlaylist
          // left, such as STALE or NOT_FOUND, or LOADING if the store failed without throwing.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion reads the playlist set by an earlier load or setPlaylist; with none it ends in
      // ERROR_EXPANDING with no id.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String id = playlist.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0 when the extra is absent.
        int filesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
        // A null filename passes this test because "".equals(null) is false; savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL received before this point stops expansion before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field so a CANCEL can reach it during expand; the original playlist's
            // metadata is copied onto it before expanding.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = playlist.description;
              this.expander.author = playlist.author;
              this.expander.source = playlist.source;
              this.expander.version = playlist.version;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked after expand returns, so a cancelled expansion is discarded even when a playlist
        // was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist. The broadcast below
          // carries the expanded playlist's id.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a later SAVE writes the expanded
            // version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding)
          {
            // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
            // ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist reads currentPlaylist, so SAVE writes whatever the last load, expansion or
      // setPlaylist left.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // cancellation is handled here so it takes effect while a request is still being handled
    if ((intent != null) && ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Nothing in this class resets the flag, so later LOAD and EXPAND requests on this instance
      // report cancellation.
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed to super, so it is queued for onHandleIntent like any
    // other intent.
    return super.onStartCommand(intent, flags, startId);
  }
}
