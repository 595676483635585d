/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound playback service by
 * sending it intents for play, pause, stop, previous and next. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved through a separate playlist manager
 * service, which reports back through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the playback service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Shuffle and repeat modes are stored in shared
 * preferences and written to both the activity's playlist and the service's copy. A per-track
 * context menu opens a track-info dialog, sets a track as a system sound after permission prompts,
 * shares it, and starts or cancels cache downloads.
 */
package com.ixlerel.dev6716.app121229;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks, which is why
 * refreshList passes this activity to PlaylistAdapter twice.
 */
public class Audioplayer_1579230170_e20efab950_f6cf214d13 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean sDefaultFlag = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material"
   * parent with this activity as context.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * Last toolbar background reported by onToolbarSwatchReady, also painted onto the music_controls
   * bar.
   */
  private int toolbarColor;
  private String statusText;
  /**
   * Filled in by audioConnection once binding completes and cleared in onDestroy; it is null
   * before the first bind, so nearly every use is null-checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheConnection's callbacks.
   */
  private boolean cacheBound;
  /**
   * When null, cache actions fall back to starting AudioCacheService with an intent instead of
   * calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info text: saved in onSaveInstanceState, restored in onCreate,
   * applied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are the fields shown by dialog 2; fillTrackInfo sets them and they
   * survive recreation through the saved bundle. fillTrackInfo always sets artist, album and year
   * to empty strings, so those rows stay hidden unless the bundle restores other values.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog 3 is up; saved under
   * "GettingTrackInfo" so the fetch can resume after recreation.
   */
  AudioItem pendingInfoItem;
  /**
   * Background fetch feeding the info dialog; cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  LoadTask infoTask;
  /**
   * Address of the last stream whose info page failed; hasNewHtml compares against it so the same
   * failing fetch is not repeated. It is volatile because it is written from task callbacks.
   */
  volatile String lastBadHtml;
  /**
   * True when the track list must be expanded by the playlist manager instead of being read
   * directly from resources; it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service exist; consumed by refreshList
   * or onServiceConnected, whichever comes last.
   */
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner when it sees this flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; only meaningful for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is open; its buttons and cancel listener reset it.
   */
  boolean showingTrackInfo;
  /**
   * Activity's playlist; after onServiceConnected adopts the service's list, this may be the very
   * object the service plays from.
   */
  private Playlist playlist;
  private CacheServiceApi cacheServiceApi;
  /**
   * The view fields below are looked up lazily and re-found when null; onStop nulls seekBar and
   * trackTitleView so a recreated layout is not written through stale references.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name used in fallback share text; -1 until onCreate resolves it.
   */
  int sharePromptResId = -1;
  /**
   * Request code (1, 2 or 3) of a system-sound request waiting on a permission dialog or on the
   * write-settings screen; -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index for the pending request, paired with pendingRequestCode;
   * onRequestPermissionsResult passes it to setTrackAsSound. -1 means none.
   */
  private int pendingSoundType = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a rapid series of mode changes replaces the shown text
   * instead of queueing toasts.
   */
  private Toast toast = null;
  /**
   * accentColor and inactiveColor start from the same constant until applyThemeColors runs in
   * onCreate and again for each toolbar swatch.
   */
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true only between onServiceConnected and unbind or disconnect; bindPending
   * stops onStart and playTrackAt from issuing a second bindService while one is in flight. onStop
   * resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Feature switches that decide which context-menu entries are added and whether their selections
   * are acted on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Blink phase: each BlinkTimer tick shows the current-time text when true, hides it when false,
   * and then flips.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * UI thread even when task callbacks post them.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Consumed by
   * whichever of refreshList and onServiceConnected finds both playlist and service ready.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection to AudioService: on connect it stores the service, refreshes the UI and reconciles
   * the service's playlist with the activity's.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService
      // instance.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Draws the controls from the service's current state before any playlist swap, so the seek
      // bar and title reflect what is already playing.
      refreshPlaybackUi();
      // A paused session of this playlist resumes the blinking time display, just as the receivers
      // do on a Paused broadcast.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startTitleBlink();
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with a non-empty playlist keeps its own list; only an empty or missing one is
        // replaced with the activity's.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Adopts the service's instance so both sides share one current index and order, and
            // the adapter is pointed at it too; auto-play is turned off so the swap does not start
            // a track.
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // Service has nothing to play yet, so it is handed the activity's list without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the launching intent wins over the generic start-at-0 request,
        // and both requests are cleared so refreshList will not replay them.
        if (autoPlayTrackIndex >= 0)
        {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Icons are redrawn because getShuffleMode and getRepeatMode may fall back to the service's
      // modes.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService: on connect it switches the service to "audio_cache.dat" and
   * merges this activity's own cache file into it; disconnecting clears cacheServiceApi.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.changeCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Audioplayer_1579230170_e20efab950_f6cf214d13_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheServiceApi = null;
    }
  };
  /**
   * Blink callback run by BlinkTimer; started when playback of this playlist pauses and stopped by
   * stopTitleBlink, which also forces the text visible again.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (titleBlinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Seek-bar ticker: reposts itself every 1000 ms only while the service reports playing, so it
   * stops on its own after pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // The service returns -1 when it has no position; the text then reads "0:00" instead of
          // a formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the "listening to" share text for an item: the title with artist, album and year in
   * parentheses, followed by the address when the item is remote, or the bare address when there
   * is no title. Example: title "Intro", no artist, album "Live", year "2001" becomes "Intro
   * (Live, 2001)"; with artist "A" and only a year it becomes "Intro (A, 2001)". A null item
   * leaves the text empty before formatting.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only if at least one detail exists, so a title-only item stays
        // bare, with no "()".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // Remote items get the address after a space, e.g. "Intro (Live) " followed by the
        // address; local items keep the title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * First step of setting a system sound once write-settings access is settled: remembers the
   * request, then asks for external-storage write permission if it is missing, showing a rationale
   * dialog first when the system suggests one. With permission already granted it acts at once,
   * mapping request code 1, 2, 3 to sound type 1, 2, 4, and clears the pending values. When a
   * prompt is shown, onRequestPermissionsResult finishes the job.
   */
  private void requestStorageForSound(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingSoundType = trackIndex;
    // checkSelfPermission returns 0 for a granted permission, so any other result means it still
    // has to be requested.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both buttons share this listener: -1 is the positive button, which continues to the
            // system prompt with the saved request code; -2 and anything else abandon the request.
            switch (which)
            {
            case -2:
              pendingRequestCode = -1;
              pendingSoundType = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Audioplayer_1579230170_e20efab950_f6cf214d13.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingSoundType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingSoundType = -1;
          }
        });
        return;
      }
      // No rationale needed: the system prompt is shown directly, and its answer arrives in
      // onRequestPermissionsResult under the same request code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setTrackAsSound(trackIndex, 1);
      break;
    case 2:
      setTrackAsSound(trackIndex, 2);
      break;
    case 3:
      setTrackAsSound(trackIndex, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingSoundType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist when it is no newer than
   * maxAge milliseconds old; onCreate passes 86400000 (24 hours) or 0. The answer returns as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers queueExpandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAge)
  {
    Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.LOAD", null, this, Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230170_e20efab950_f6cf214d13_playlist.json");
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Final step of an info fetch, reached from task callbacks: clears the fetch state so a later
   * save does not restore the progress dialog, then on the UI thread closes dialog 3, fills the
   * fields and opens dialog 2. Filling must come before showDialog because onPrepareDialog reads
   * the fields.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    this.infoTask = null;
    this.pendingInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
  }

  /**
   * Fills the dialog fields from the item and, for streams, from listener statistics. With stats
   * other than null or ListenerStats.empty(), a non-empty stream title is added under the item
   * title after a blank line, and five status lines are built (online state, current and unique
   * listeners, peak, maximum, bitrate). Otherwise only the title and description are set.
   */
  private void fillTrackInfo(AudioItem item, ListenerStats stats)
  {
    String shoutcast;
    if (stats != null && stats != ListenerStats.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = stats.getStreamTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Paints the shuffle button: SEQUENTIAL resets the drawable and uses the dimmed color, SHUFFLE
   * keeps the drawable and uses the accent color, and any other mode falls back to the dimmed
   * look. A missing button is ignored.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's list and to the service's list, redraws the icon,
   * stores the mode under PLAYLIST_MODE and shows the message if one was given. Options-menu
   * callers pass null, so they change the mode without a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only changes
      // the mode field here.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when its order differs from the activity's; when both
      // hold one shared list or the same order, a second shuffle would reorder it again.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call that follows at once reads the new
        // value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Paints the repeat button: OFF uses the plain drawable and dimmed color, ONE_TRACK the
   * repeat-one drawable in the accent color, ALL_TRACKS the plain drawable in the accent color,
   * and any other mode the dimmed plain look.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Counterpart of setShuffleMode for repeat: pushes the mode to the service first, then the
   * playlist, icon and the REPEAT_MODE preference, and toasts only when the message is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * One listener serves both buttons, so callers tell OK (-1) from Cancel (-2) by the which
   * argument; dismissing with back calls only cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing and its playlist is this one; in every
   * other case the play button shows instead. Either button is looked up lazily, and a missing one
   * is skipped.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and that file exists in the
   * cache directory; CacheSyncTask uses this to reconcile cache flags with the disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * Despite its parameter name, callers pass a stream address: the result is true for any non-null
   * address except the one stored after a failed fetch. Example: once stream X has failed, asking
   * for X's info again skips the network and shows empty stats.
   */
  private boolean hasNewHtml(String html)
  {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * Used when the app may not yet write system settings: remembers the request, confirms with the
   * user and opens the system write-settings screen with request code 50. onActivityResult then
   * resumes at requestStorageForSound if access was granted.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingSoundType = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          pendingRequestCode = -1;
          pendingSoundType = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The screen is opened for this package so it shows this app's own toggle.
          intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingSoundType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    });
  }

  /**
   * Hands a newly loaded or expanded playlist to the service while keeping its place. Callers have
   * already stored newPlaylist in the playlist field, so the equality check compares the service's
   * list with the new one. A different playlist leaves the service untouched; otherwise the
   * current index carries over, found from the service's index, then by item, then by address. The
   * player state is also copied before the service receives the new list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // The service is playing some other playlist, so it must keep it: neither the index nor
          // the list is replaced.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only while it points at the item the service reports as
          // current. Example: index 3 holding the current item carries over as 3; if it is -1 and
          // the current item's address sits at position 5 of the new list, 5 is used.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
                index = newPlaylist.indexOfUri(current.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not valid in the new list, such as -1, leaves the new list's own
          // current index as it is.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Shows short messages through one reused Toast; null or empty text shows nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Derives the accent color (from the argument, or from the toolbar theme's foreground when it is
   * -1) and a dimmed inactive color, then tints every control. If the argument is -1 and the theme
   * has no toolbar_theme resource, the previous accent color is kept. Shuffle and repeat start
   * dimmed; their icon methods raise them to accent when active.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeResId));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    // Without a toolbar theme the inactive color equals the accent, so active and inactive icons
    // look the same.
    this.inactiveColor = this.accentColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, themeResId), this.accentColor);
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.accentColor);
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(this.accentColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(this.accentColor);
  }

  /**
   * Hands a track to SetRingtoneService after these checks, each ending in a long toast on
   * failure: external storage mounted, playlist present, index valid, item not a live stream, and
   * for type 1 (ringtone) a phone radio present. Type is 1, 2 or 4, matching getSoundTypeName; any
   * other value would throw there while a failure message is built. The service reports back
   * through the RINGTONE_SET and ERROR broadcasts.
   */
  private void setTrackAsSound(int trackIndex, int type)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularService() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
          // The playlist folder goes along with the item, presumably so the service can resolve a
          // relative file name as the asset info code does.
          intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.timeTotalView == null)
      this.timeTotalView = (TextView) findViewById(R.id.time_total);
    if (this.timeTotalView != null)
      this.timeTotalView.setText(text);
  }

  /**
   * Starts playback of one track: sets the playlist's current index, then, if the adapter has an
   * item there and the service exists, hands the service the list with retries reset and auto-play
   * off, and sends the play intent carrying TRACK_INDEX. Nothing is started without a service.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindPending = true;
        // Flag 1 is BIND_AUTO_CREATE; the same play intent is used for binding, and
        // onServiceConnected refreshes the UI once the bind completes.
        bindService(intent, this.audioConnection, 1);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Gives "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
   * Anything else, including 3, throws IllegalArgumentException, which is why request code 3 is
   * turned into type 4 before setTrackAsSound is reached.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is stored even when the view is missing, because saved state, refreshPlaybackUi and
   * the receivers compare against it.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Re-expands the playlist from the four resource arrays: registers an empty template with the
   * current modes and owner class through the manager's static setPlaylist, then sends EXPAND with
   * SAVE_AFTER_EXPANDING. The refresh spinner keeps turning until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void queueExpandPlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audioplayer_1579230170_e20efab950_f6cf214d13/playlist_1";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_files);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_titles);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_descriptions);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_types);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230170_e20efab950_f6cf214d13_playlist.json");
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows the playlist in the list (creating the adapter the first time, otherwise swapping its
   * data), restores the scroll position and then serves any auto-play request. Both auto-play
   * paths start a track only when the service is stopped, or paused on a different playlist; a
   * service that is playing is never interrupted. The request is cleared whether or not it fired.
   */
  private void refreshList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1579230170_e20efab950_f6cf214d13));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    restoreListScroll();
    if (this.playlist != null && this.audioService != null)
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Precedence is isStopped() || (isPaused() && !isSame): a pause of this same playlist is
        // left for the user to resume.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
          playTrackAt(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        // No auto-play request: autoPlayPending stays untouched and the method ends here.
        if (!this.autoPlayPending)
          return;
        boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame)
          playTrackAt(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Mode preferences live in a file with a fixed name, unlike the scroll state, which
   * getPreferences keeps per activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins; getSavedRepeatMode defaults to OFF when nothing is stored, so the
   * playlist and service fallbacks run only if getPrefs returns null. A stored name that is not a
   * RepeatMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.repeatMode;
      else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same rule as getRepeatMode: the stored PLAYLIST_MODE wins and defaults to SEQUENTIAL, so the
   * fallbacks apply only when no preferences object exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls the list to the position that saveListState stored, or to the top when none was
   * stored.
   */
  private void restoreListScroll()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first fully visible row (-1, meaning none fully visible, is stored as 0), plus the
   * playlist's player state and current track when a playlist exists. It does nothing before the
   * layout manager is created in onCreate.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * True only when the service's playlist is the same playlist as this activity's; most control
   * and broadcast handling is gated on it.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no separate write-settings permission, so access counts as granted.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having service; phone type 0 (PHONE_TYPE_NONE) means no
   * radio, which blocks setting a ringtone.
   */
  private boolean hasCellularService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void startTitleBlink()
  {
    if (this.blinkTask != null)
      this.blinkTask.start();
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage is readable and
    // writable.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Turns the refresh item into a spinner; if the options menu is not built yet, it only sets
   * startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_spinner);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.startProgressWhenReady = false;
  }

  /**
   * Rebuilds the playback controls from the service. When the service plays this playlist, the
   * seek bar is enabled and, once the player is prepared, takes the duration, position and times,
   * while the ticker starts if playing. Otherwise everything resets to "0:00" and the no-track
   * title, blinking stops and the list is redrawn. The seek bar is looked up again each time
   * because onStop clears it.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isPlayingCurrentPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          // The maximum is set before the progress so a position beyond the old maximum is not
          // clamped.
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text replaces the title only when no title view is cached or
          // the title is empty or the no-track text, so an error or stream title already shown is
          // not overwritten.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener is installed on every refresh; user drags seek the service only while it
        // plays this playlist, though the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Saves the playlist through the manager: the list is placed in the manager's static holder
   * before the SAVE intent is sent, so it is ready when the service handles the intent. Completion
   * arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.action.SAVE", null, this, Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230170_e20efab950_f6cf214d13_playlist.json");
    Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Stopping blinking also forces the time text visible, because the last tick may have left it
   * hidden.
   */
  private void stopTitleBlink()
  {
    if (this.blinkTask != null && this.timeCurrentView != null)
    {
      this.blinkTask.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative positions, as RecyclerView gives for rows no longer bound, are ignored.
    if (index < 0)
      return;
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu; the group id picks the action (6 info, 1 ringtone, 2
   * notification sound, 3 alarm sound, 4 share) and the item id carries the track index, which
   * onContextItemSelected reads back. The ringtone entry also needs a phone radio, and the info
   * entry appears only for a non-null item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasCellularService())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1579230170_e20efab950_f6cf214d13_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 returns from the write-settings screen. If access is now granted and a request
   * is still pending, it continues to the storage-permission step; otherwise the pending request
   * is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestCode != -1 && this.pendingSoundType != -1)
          requestStorageForSound(this.pendingRequestCode, this.pendingSoundType);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes control buttons. Play hands the service the list and starts at the current index (0
   * without a playlist). Previous and next go to the service when it is playing this playlist;
   * otherwise they only move the playlist's cursor and redraw the list, without starting playback.
   * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
   * toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // PLAYER_TYPE 0 is the same value that onStart sends when binding.
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Handles a track's context-menu selection; the item id is the track index set in
   * onCreateItemContextMenu, and -1 is left to the superclass. Groups 1 to 3 first check
   * write-settings access, then storage permission. Group 11 downloads and then plays through a
   * PendingIntent, 12 only downloads, 13 cancels, 14 and 15 play, 16 and 17 pause or stop the
   * current track, 18 resets its progress and 19 deletes its cached file. Unknown groups go to the
   * superclass; every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Opens the progress dialog; onPrepareDialog for id 3 starts the actual fetch for
    // pendingInfoItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          this.pendingInfoItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStorageForSound(1, itemId);
        else
          requestWriteSettingsThenSet(1, itemId);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStorageForSound(2, itemId);
        else
          requestWriteSettingsThenSet(2, itemId);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStorageForSound(3, itemId);
        else
          requestWriteSettingsThenSet(3, itemId);
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null)
          {
            String description = describeTrack(track);
            // describeTrack wraps even empty text in the listening_to format, so the app-name
            // fallback applies only if that formatted string comes out empty.
            String text = description.length() == 0
                ? getString(R.string.listening_to, AppInfo.getAppName(this, this.sharePromptResId)) : description;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
        {
          // Separate IdGenerator request codes for the play and the playlist-load PendingIntents
          // stop the system from treating them as one PendingIntent and overwriting the extras of
          // either.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = track.title;
          Intent playIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
          // The play intent carries a PendingIntent that reloads this playlist file, along with
          // the playlist id and the manager's action prefix, so playback started after the
          // download can find its list again.
          Intent loadIntent = Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.newLoadIntent(this, "Audioplayer_1579230170_e20efab950_f6cf214d13_playlist.json");
          playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent carries the
            // same autoplay PendingIntent to a started service.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.download(track.uri);
          }
        }
      }
      break;
    case 13:
      if (this.playlist != null && this.audioCacheService != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
          this.audioCacheService.cancelDownload(track.uri);
      }
      break;
    case 14:
    case 15:
      playTrackAt(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause (16) and stop (17) act only when the chosen row is the current track of the playlist
      // the service is playing; other rows do nothing.
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if (this.audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      if (this.audioService != null && this.playlist != null)
      {
        // reset is set whenever a cache entry's size was set to 0, so only then is the list
        // redrawn; for the playing track the service also seeks to 0.
        boolean reset = false;
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
            this.audioCacheService.setEntrySize(this.playlist.getItemUri(itemId), 0);
          reset = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setEntrySize(this.playlist.getItemUri(itemId), 0);
          reset = true;
        }
        if (reset)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", track.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCache(track.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the controls and the list, restores dialog and spinner state from the bundle, reads
   * the auto-play track from the intent, then obtains the playlist. If the manager is not already
   * loading, an expandable playlist is loaded from JSON and a plain one is built straight from
   * resources; if it is loading, the request in flight is left alone and only the flags and
   * spinner are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1579230170_e20efab950_f6cf214d13_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id that the inflated layout defines itself, which onToolbarSwatchReady
      // looks up as music_controls.
      stub.setInflatedId(View.NO_ID);
      // If inflating the control stub yields no view, the stub is hidden.
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row count changes do not resize the RecyclerView itself, so layout can skip re-measuring it.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.sharePromptResId == -1)
      this.sharePromptResId = AppInfo.getAppNameResId(this);
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was under way counts as restoring track info, so the load below uses a max
      // age of 0 instead of 24 hours.
      if (this.pendingInfoItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // The generic start-at-track-0 request is off for every launch; only the intent's explicit
    // track can trigger auto-play.
    this.autoPlayPending = false;
    if (!Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_types, R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; 0 is passed instead whenever a track-info dialog is open or
        // being restored.
        loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1579230170_e20efab950_f6cf214d13/playlist_1";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
            R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_files,
            R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_titles,
            R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_descriptions,
            R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        this.playlist = tracksBuilder.build();
        refreshList();
      }
    }
    else
    {
      // With a saved bundle the flags were already restored above; a fresh start recomputes them
      // from the resource arrays.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_types, R.array.Audioplayer_1579230170_e20efab950_f6cf214d13_track_files);
      if (Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The hardware volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Rotation is read from the default display.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      this.lastRotation = defaultDisplay.getRotation();
    // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
    // repaints later with the swatch's text color.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while info
   * loads. Each is built once and reused; onPrepareDialog refreshes its content every time it is
   * shown, and removeDialog(3) discards the progress dialog so the next showDialog builds it
   * again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the fetch and discards the dialog, so a later result
      // cannot open the info dialog.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu; share is shown permanently on the toolbar (2 is
   * SHOW_AS_ACTION_ALWAYS) or removed when disabled. The refresh item is kept only when
   * needRefreshAction is set, and a spinner deferred before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops any info fetch and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options: refresh saves the list position and re-expands the playlist. Share prefers
   * the service's now-playing text and, for a remote item, its address, then falls back to the
   * current playlist item and finally to the app name. The repeat items need a playlist. Stop asks
   * the service to stop.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListState();
      queueExpandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // The service's text is used whenever it is prepared, even if it is playing a different
      // playlist.
      if (this.audioService != null && this.audioService.isPrepared())
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem current = this.audioService.getCurrentItem();
        if (current != null && current.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + current.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, AppInfo.getAppName(this, this.sharePromptResId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The two shuffle items report not handled, so the item also goes on to
    // super.onOptionsItemSelected.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // List position and player state are saved on every pause so they survive the activity being
    // killed.
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, fills the five info rows, hiding a row's heading, rule and text whenever its
   * value is empty, and scrolls the description to the saved offset after layout. For dialog 3,
   * starts the fetch for pendingInfoItem: a stream info task for live streams, an asset task for
   * bundled files and a file task otherwise, each ending in showTrackInfo. A null item closes the
   * progress dialog right away.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  // Posted so it runs after layout; scrolling during preparation would be clamped
                  // to the height before the text was set.
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream whose last fetch failed skips the network and shows the title with empty
          // statistics.
          if (hasNewHtml(item.uri))
          {
            this.pendingInfoItem = item;
            StreamInfoHandler streamCallback = new StreamInfoHandler()
            {
              @Override
              public void onPostExecuteSuccede(String result, String html, ListenerStats stats)
              {
                showTrackInfo(item, stats);
              }

              @Override
              public void onPostExecuteFailed(String url, String badHtml)
              {
                // The stream's address is kept in lastBadHtml, so hasNewHtml skips the bad page next
                // time.
                lastBadHtml = item.uri;
                showTrackInfo(item, ListenerStats.empty());
              }

              @Override
              public void onJsoupError(String url, int errorCode)
              {
                showTrackInfo(item, ListenerStats.empty());
              }

              @Override
              public void onIllegalArgument(String url)
              {
                // This failure closes the progress dialog with a toast and opens no info dialog.
                removeDialog(3);
                Toast.makeText(Audioplayer_1579230170_e20efab950_f6cf214d13.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
              }

              @Override
              public void onParserError()
              {
                showTrackInfo(item, ListenerStats.empty());
              }
            };
            StreamInfoTask shoutcastTask = new StreamInfoTask(streamCallback);
            this.infoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }
        this.pendingInfoItem = item;
        LoadTaskListener callback = new LoadTaskListener()
        {
          @Override
          public void onSuccess(String title, String description)
          {
            showTrackInfo(item, null);
          }

          @Override
          public void onNotSupported(int fileType)
          {
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
            Toast.makeText(Audioplayer_1579230170_e20efab950_f6cf214d13.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
          }

          @Override
          public void on404()
          {
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
            Toast.makeText(Audioplayer_1579230170_e20efab950_f6cf214d13.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          this.infoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // The playlist folder prefixes the asset name when non-empty: folder "tracks" and uri
            // "intro.mp3" open "tracks/intro.mp3"; a null or empty folder opens "intro.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened still shows its info, without statistics; the show is
            // posted so dialog 3 is not removed while it is being prepared.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, null);
                }
              });
            return;
          }
        }
        FileInfoTask remoteTask = new FileInfoTask(callback);
        this.infoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // No item to fetch: the progress dialog is closed, posted so the removal happens after
      // preparation finishes.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
    }
  }

  /**
   * Checks the shuffle and repeat submenu items that match the current modes each time the menu
   * opens; repeat defaults to the off item for any mode other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Answer to the storage-permission prompt: a first grant result of 0 (PERMISSION_GRANTED) sets
   * the remembered track as type 1, 2 or 4 for request code 1, 2 or 3. The pending request is
   * cleared in every case, including denial and codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == 0)
        setTrackAsSound(this.pendingSoundType, 1);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0)
        setTrackAsSound(this.pendingSoundType, 2);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0)
        setTrackAsSound(this.pendingSoundType, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingSoundType = -1;
  }

  /**
   * Coming back to an expandable playlist: status EXPANDED triggers a fresh expansion, while SAVED
   * reloads the file if it is under 24 hours old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        queueExpandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info-dialog state, spinner flags and title so onCreate can rebuild them; the scroll
   * offset is read from the view only while the dialog is showing, otherwise the last stored value
   * is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service with a START intent and BIND_AUTO_CREATE unless a bind exists or is
   * pending, registers each receiver on the local broadcast manager if not already registered, and
   * redraws the controls. Every step here has a matching undo in onStop.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.bindPending)
    {
      this.bindPending = true;
      Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels the
   * cache pass, unbinds, unregisters all three receivers and forgets the cached views. The refresh
   * spinner is also turned off.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.isSaving(this))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 means no toolbar swatch, so the control bar keeps its color; the text color
   * still goes to applyThemeColors, where -1 means to fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Reacts to the playlist manager. LOADED adopts the new list, re-applies the stored modes, syncs
   * it to the service, redraws, saves it back and refreshes the controls. NOT_LOADED falls back to
   * expansion. EXPANDED adopts the list like LOADED, without saving or redrawing the controls, and
   * stops the spinner. An ERROR broadcast with status ERROR_EXPANDING also stops it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Evaluated before playlist is replaced, so it compares the service's list with the
        // previous playlist; a service busy with another playlist, or no service at all, is not
        // handed the new one.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The file's own modes are overwritten, because the stored preferences are the source of
          // truth for shuffle and repeat.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTitleBlink();
        }
        return;
      }
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        queueExpandPlaylist();
        return;
      }
      if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audioplayer_1579230170_e20efab950_f6cf214d13_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlerel.dev6716.app121229.Audioplayer_1579230170_e20efab950_f6cf214d13.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException if the STATUS extra is not a PlaylistStatus
          // name.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies playback-service broadcasts to the controls, ignoring all of them while the service
   * plays some other playlist. STATE_CHANGED switches on the new state and then redraws the list;
   * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR puts
   * the error message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing or unknown value makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopTitleBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopTitleBlink();
          // After a stop the title is cleared, unless it already reads as no track.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startTitleBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        return;
      }
      if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0)
        {
          // A text that arrives after playback has stopped clears a shown title instead of
          // bringing the old track back; empty text shows the no-track string.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Background pass that reconciles this playlist's cache entries with the files on disk and with
   * the service's playback state, reading everything through its activity field. It clears the
   * cached flag when caching is off or the file is gone, and marks finished downloads whose file
   * exists. It starts queued downloads when auto-download is on and sets the current track's entry
   * to STREAMING, PLAYING or PAUSED, stopping stale ones. It returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audioplayer_1579230170_e20efab950_f6cf214d13 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is not playing this playlist, tracks are compared with an empty item,
          // and the current-track update below is skipped because playingThis is false.
          AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked on every track, so the cancel in onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = AudioItem.areSame(track, current);
              if (activity.audioCacheService.isKnown(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  // A flagged entry keeps its flag only if caching is enabled and the file still
                  // exists in the cache directory.
                  if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setEntryFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setEntryFlag(uri, true);
                  else
                    activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                    activity.audioCacheService.download(track.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                {
                  activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (playingThis && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A current track that is neither playing nor paused keeps its entry state
                  // unchanged.
                  if (!activity.audioService.isPaused())
                    continue;
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setEntryState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the cached flags are reconciled; download and playback states
          // are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.isKnown(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                    continue;
                  activity.audioCacheService.setEntryFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setEntryFlag(uri, true);
                  else
                    activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Runs on the UI thread; a cancelled pass, or one that changed nothing, leaves the list as
      // it is.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
