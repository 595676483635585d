/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static isLoading, isExpanding and isSaving
 * queries can read progress from any context. Results go out as local broadcasts carrying the file
 * name, the playlist id or the status name. The static currentPlaylist is the hand-off between
 * requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL arrives through
 * onStartCommand on the main thread and sets volatile flags that the worker checks after loading
 * and around expanding.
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

public class Audioplayer_1579231085_c4afdb4c51_9486ebc246_PlaylistManager extends IntentService
{
  /**
   * Written by successful LOAD and EXPAND requests and by setCurrentPlaylist; EXPAND and SAVE read
   * it as their source.
   */
  private static  Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
   * while the worker uses it; each load and each save replaces it.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL request and read by LOAD and EXPAND; no code here resets it, so it applies to
   * every later request this instance handles.
   */
  private volatile boolean cancelled;
  /**
   * Last value passed to setStatus; the error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1579231085_c4afdb4c51_9486ebc246_PlaylistManager()
  {
    super("Audioplayer_1579231085_c4afdb4c51_9486ebc246_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a saved
   * playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.LOAD", null, context, Audioplayer_1579231085_c4afdb4c51_9486ebc246_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return (intent);
  }

  /**
   * Returns the playlist, or null when the load is cancelled or fails, the file is missing or
   * unreadable, or the saved copy is too old. The status becomes FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING; a cancelled or failed load without an exception leaves the status the caller
   * set. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
   * 90000000, above the limit, so the status is STALE and null is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistStore();
    Playlist.PlaylistStore currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load, so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists saved too long ago or in the future
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return (playlist);
          }
          // Only a fresh playlist reaches AudioService here; onHandleIntent sets currentPlaylist
          // afterwards.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return (playlist);
      }
      catch (FileNotFoundException notFoundException)
      {
        // Caught ahead of the general IOException handler, of which it is a subclass, so a missing
        // file reports NOT_FOUND instead of ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return (playlist);
  }

  /**
   * Lets callers outside the service see the last step of any request; returns UNKNOWN when
   * nothing has been stored yet. The stored text must be a PlaylistStatus constant name, because
   * valueOf throws IllegalArgumentException for anything else.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return (playlistStatus);
  }

  /**
   * Every action and broadcast string in this class starts with this prefix, for example
   * action.LOAD and broadcast.ERROR.
   */
  public static String getActionPrefix()
  {
    return ("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty name, or an IOException
   * each end as ERROR_SAVING with an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistStore(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the field and persists it; broadcastError reads the field, so this call has to come
   * before that broadcast.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void writeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously; every caller of setStatus runs on the worker thread, so the
        // main thread does not wait on it.
        editor.commit();
      }
    }
  }

  /**
   * Null arguments are left out of the intent, so receivers get only the file name or the playlist
   * id that is known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return (currentPlaylist);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading too, so this is also true while an expansion runs.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * Also true during EXPANDING, which isLoading reports as well.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, and every broadcast sent below relies on this
    // manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the store is left alone, so a running save continues; otherwise a
    // pending or running load is marked cancelled, and a pending or running expansion is cancelled
    // either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the extras are checked, so a missing name moves the status straight on to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent always
        // passes 0 instead.
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation takes precedence over the result: even a playlist read before the cancel
          // is dropped and reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the source for later EXPAND and SAVE requests.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING, or LOADING when the store reported failure without an exception.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a local so a call to setCurrentPlaylist cannot change the source partway
        // through the expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four IDs must name a string-array resource; Resources.getStringArray
          // throws Resources.NotFoundException for any other ID, including the default 0.
          int filesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME");
          // A null name also passes this test; savePlaylist then turns it into ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist;
          // A cancel that arrived before expansion started skips the work entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expander gets the source's id and title through its constructor and its
                // author, album, artwork and category here.
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.album = sourcePlaylist.album;
                playlistExpander.artwork = sourcePlaylist.artwork;
                playlistExpander.category = sourcePlaylist.category;
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Checked after expanding, so a cancel during expand discards the result even if one was
          // built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source as currentPlaylist, so a later SAVE
              // writes the expanded version.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist has been loaded or set, so there is nothing to expand and no id
        // to report.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or a missing
        // name into ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are handled in onStartCommand
      "com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request. It marks the store and the expander cancelled,
    // then calls stopSelf.
    if ((intent != null) && ("com.ixlerel.dev6716.app121229.Audioplayer_1579231085_c4afdb4c51_9486ebc246.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return (super.onStartCommand(intent, flags, startId));
  }
}
