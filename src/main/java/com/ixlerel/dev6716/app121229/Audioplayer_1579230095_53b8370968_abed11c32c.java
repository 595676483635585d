/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The activity and the
 * service share the `playlist` field: onServiceConnected, adoptServicePlaylist and the
 * playlist-manager receiver decide which Playlist instance both sides use, and
 * isPlayingCurrentPlaylist gates every UI update on that match. The playlist is loaded, expanded
 * from resource arrays or saved through a separate playlist-manager service, which answers with
 * local broadcasts. Binding and receiver registration happen in onStart and are undone in onStop,
 * so views and receivers are looked up again on each start. Per-track context actions cover a
 * track-info dialog, setting a ringtone, notification or alarm sound after permission checks,
 * sharing, and cache downloads.
 */
package com.ixlerel.dev6716.app121229;

import android.Manifest;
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
import android.content.pm.PackageManager;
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

public class Audioplayer_1579230095_53b8370968_abed11c32c extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity uses one helper; isParentReachable asks it
     * whether the parent screen can be reached for the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share
     * actions use it to get the app name when no track text is available.
     */
    int appIconResId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to blank or replace the
     * title, and it is saved in and restored from instance state.
     */
    private String statusText;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and unregistered
     * in onStop, so broadcasts only reach a started activity.
     */
    private LocalBroadcastManager localBroadcaster;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The activity's own list. It can be swapped for the service's instance in onServiceConnected,
     * or for the manager's freshly loaded list in PlaylistManagerReceiver, so code must not keep a
     * reference to an older value across those callbacks.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds; every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Filled by cacheConnection. When it is null, the cache actions in onContextItemSelected send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceApi pendingConnection;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean retainingInstance;
    /**
     * -1 means no sound request is pending. Otherwise it holds the request code 1, 2 or 3 chosen
     * from the context menu, kept across the permission dialog and the system write-settings
     * screen so the request can be resumed.
     */
    private int pendingRequestCode = -1;
    /**
     * Decides whether onStart and onRestart go through the playlist manager (load, expand, save)
     * instead of building the list from resources once; saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean refreshNeeded;

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reset together with serviceBound in onStop, so the next onStart binds again.
     */
    private boolean bindRequested = false;  // true after we call bindService()

    /**
     * With these flags all true, every context menu sound entry, the share entry and the toolbar
     * share action are offered; the context-menu handlers check the same flags again before
     * acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Both colours start from the same fixed value and are replaced in applyThemeColors.
     * primaryColor tints the controls and the active shuffle or repeat indicator; accentColor
     * tints those indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Only non-null while the menu holds a refresh item. showRefreshSpinner and hideRefreshSpinner
     * swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once the item is created. It is also saved in instance state.
     */
    private boolean refreshPending;

    /**
     * Looked up on demand and cleared in onStop; refreshPlayerUi always looks it up again, and the
     * Stopped branch of the receiver does so if needed.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so the
     * Runnables posted from task callbacks run on the UI thread, where dialogs and toasts may be
     * touched.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the mode saved by setShuffleMode; with nothing stored the default is SEQUENTIAL. Only
     * a missing preferences object yields null, and valueOf throws IllegalArgumentException if the
     * stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same pattern as loadSavedShuffleMode for the repeat mode, defaulting to OFF when nothing is
     * stored and throwing on an unknown stored name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again each time in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo or the
     * file-info callback and saved and restored in instance state, so the dialog can be rebuilt
     * with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when dialog 2 is shown and cleared by its OK button or by cancelling; it decides whether
     * onPrepareDialog fills the view and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * Index of the track a pending sound request applies to; -1 when none. It is reset together
     * with pendingRequestCode on every path that ends the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as the "GettingTrackInfo"
     * parcelable, so a fetch interrupted by recreation is started again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * the task callbacks clear it when they finish.
     */
    LoadTask currentTask;
    /**
     * volatile makes a write from another thread visible to later reads. It holds the address of
     * the stream whose status page failed, stored by the stream-info callback.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Phase of the blinking current-time label; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;

    private int lastRotation = -1;
    /**
     * When true, playback starts at track 0 as soon as both the playlist and the service are
     * available; onCreate resets it to false and both consumers clear it after acting.
     */
    private boolean resumeAutoPlay;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and setupAdapter first runs with both a playlist and a service consumes
     * it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Lower-cases the fixed type name and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Returns whether the parent screen can be reached, as reported by the shared static helper
     * for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Class names come from a string-array resource, so the list can change without code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579230095_53b8370968_abed11c32c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. With a title, album, artist and year are added in
     * parentheses, each only when non-empty and joined by ", ". For example, title "Song", empty
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". Remote items then get their URI
     * appended after a space. Without a title the URI alone is used. The result is always passed
     * through the listening_to format, also for a null item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Any one of the three fields opens the parenthesis; the else-if chain makes the
                // first present field come without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = audioItem.title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = audioItem.title;
                }
                // Only reached when the item has a title, so a remote item without a title shows
                // its URI once, from the branch below.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Maps the RingtoneManager-style type codes used by SetRingtoneService (1 ringtone, 2
     * notification, 4 alarm) to a display name. Any other value throws, so callers holding the
     * menu request code 3 must translate it to 4 first, as setSoundWithPermission and
     * onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int code) {
        String title;
        switch (code) {
            case 1:
                title = getString(R.string.ringtone);
                break;
            case 2:
                title = getString(R.string.notification_sound);
                break;
            case 4:
                title = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(code)));
        }
        return title;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Everything is ignored unless the service is
     * playing this activity's playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra holds a PlaybackState constant name; valueOf throws if the extra is
            // missing or unknown.
            if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // refreshPlayerUi re-reads the duration and position and schedules
                    // progressUpdater; stopBlinking makes sure the time label ends up visible.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A new track is loading, so the position is reset to 0 and the title is taken
                    // from the service before any position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The time label blinks while paused; the Playing, Preparing and Stopped
                    // branches all stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop clears seekBar, so it may have to be looked up again. The title is
                    // blanked unless it already shows the no_track message, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change so the per-row play state matches the
                // service; recyclerView is expected to be set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                  && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Unlike AudioServiceReceiver it is not gated by
     * isPlayingCurrentPlaylist, because it replaces the list itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before `playlist` is replaced: it checks whether the service
                // holds no list or the list being replaced, and in those cases the service is
                // handed the new list below.
                boolean takingOverPlayer = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        takingOverPlayer = true;
                    }
                }
                // The modes are read before the swap and copied onto the loaded list, so a loaded
                // list does not override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through its static current-playlist holder
                // rather than through the intent.
                Playlist loadedPlaylist = Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptServicePlaylist may return early when the service plays a different
                    // list; the takingOverPlayer step below then makes sure a service that held
                    // the old list or none gets the new one.
                    adoptServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back, including the modes just applied.
                    savePlaylist();
                    if (takingOverPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this list, the time label starts blinking again,
                    // since the views were just refreshed.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean takingOverPlayer = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        takingOverPlayer = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (takingOverPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and state when it plays the same list.
    private void adoptServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.sync();
                // When the service's list is the same playlist as the new one but not equal to the
                // activity's list, the service's current track is carried into the new list.
                if (!existingPlaylist.isEqualTo((Object) playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an item and then by URI. For example, if the service plays X and X sits
                    // at index 5 of the new list, the new list's index becomes 5.
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state onto the new list so rows and saved state reflect
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Every hand-over of a list to the service from this class also resets retryCount to
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the bound service through the binder's serviceRef. The reference may be empty,
     * hence the null checks below.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect the service
            // as soon as it is connected.
            refreshPlayerUi();
            if (audioService != null
              && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the two lists. A service with no list or an empty one takes the
            // activity's list, with autoplay off. If the service already plays the same playlist,
            // the activity adopts the service's instance and points the adapter at it, so both
            // share one current index and state.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist == null || existingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(existingPlaylist)) {
                            playlist = existingPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    }
                    // An explicit track from the launch intent takes priority over resuming at
                    // track 0; both flags are cleared so the later setupAdapter does not start
                    // playback again.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        resumeAutoPlay = false;
                    }
                    else {
                        if (resumeAutoPlay) {
                            playTrack(0);
                            resumeAutoPlay = false;
                        }
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache file is switched first and this activity's own cache file is then merged
            // into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1579230095_53b8370968_abed11c32c_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // pendingConnection is cleared together with the flag.
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on
     * Paused, and stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker only once the label exists, and forces the label visible in case the
     * blinker stopped in its invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so later comparisons and the saved
     * state use the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml, so a stream whose status page
     * already failed is not fetched again; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Handles the music-control buttons. Play, pause and stop go to the service as intents using
     * its own action names, so the service runs the command even if the binding ends.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                // The service is handed this list and started at the list's current index, or at 0
                // when there is no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local list's cursor moves and the rows are redrawn, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same split as previous; MANUAL is passed so the list can tell a user skip from
                // an automatic advance.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between the two modes; the toast text states the new one.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;

            }
        }
    }

    /**
     * The pause button is shown only when asked for and when the service plays this list; in every
     * other case the play button is shown. Exactly one of the two ends up visible, if both exist.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean pauseOnly = false;
        if (showPauseButton && isPlayingCurrentPlaylist()) {
            pauseOnly = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseOnly) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseOnly) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from stream-info callbacks, possibly off the UI thread, so the dialog work is posted
     * to handler. currentTask and pendingItem are cleared first, so a later recreation does not
     * start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String response = "";
                    String temp = "";
                    // Only stats other than the shared empty instance add text. The stream title
                    // goes below the item title after a blank line, and the online or offline
                    // status is followed by one line each for listeners, peak, maximum and
                    // bitrate.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String sp = System.getProperty("line.separator");
                        if (stats.getStreamTitle().length() > 0) {
                            temp = item.title + sp + sp + stats.getStreamTitle();
                        }
                        else {
                            temp = item.title;
                        }
                        if (stats.status != 0) {
                            response += getString(R.string.metadata_status_online);
                        }
                        else {
                            response += getString(R.string.metadata_status_offline);
                        }
                        response += sp + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + sp + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + sp + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + sp + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        temp = item.title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoTitle = temp;
                    trackInfoShoutcast = response;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the dialog in onCreateDialog; each call then runs
                    // onPrepareDialog, which copies these fields into the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets a sound after checking storage permission. type is the context-menu request code: 1
     * ringtone, 2 notification, 3 alarm. The pending fields are stored first so
     * onRequestPermissionsResult and the dialog listeners can finish or clear the request.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirm dialog asks first. OK
            // requests the permission, while Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface dialog, final int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE: {
                                  ActivityCompat.requestPermissions(Audioplayer_1579230095_53b8370968_abed11c32c.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode);
                              }
                              break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default: {
                                  Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                              break;

                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(final DialogInterface dialog) {
                          Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                  });
            } else {
                // The menu request code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
                ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
            }
        }
        else {
            // Request code 3 is translated to sound type 4 (alarm), as getSoundTypeName and
            // SetRingtoneService expect.
            switch (type) {
                case 1:
                    startSetRingtoneService(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage mount, playlist, valid index, item, live stream and, for ringtones,
     * telephony, in that order. The first failure shows a toast and returns. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                          Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed without it.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }

    /**
     * Codes 1 to 3 are this class's sound requests; other codes go to the base class. An empty
     * result array, as when the request is interrupted, or a denial does nothing. For example,
     * code 3 granted starts the service with type 4 for pendingTrackIndex. The pending fields are
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                        default:
                            type = 4;
                            break;
                    }
                    startSetRingtoneService(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back and outside touches, where neither button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Before Android M no runtime grant is needed, so it always returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. Its
     * result comes back to onActivityResult with request code 50; declining or cancelling drops
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                          startActivityForResult(intent, 50);
                      }
                      break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default: {
                          Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                      break;

                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                  Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode = -1;
                  pendingTrackIndex = -1;
              }
          });
    }

    /**
     * On return from the write-settings screen, the stored request is replayed only if writing is
     * now allowed and both pending values are set. setSoundWithPermission then also checks storage
     * permission. The base class is called for every code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    Audioplayer_1579230095_53b8370968_abed11c32c.this.pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the view; every section after the title is shown only when its text is non-empty, and
     * otherwise its heading, divider line and text are all hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // The title section is always shown, with a placeholder string when there is
                    // no title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved in onSaveInstanceState; showTrackInfo resets
                        // it to 0 for fresh content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audioplayer_1579230095_53b8370968_abed11c32c.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Every callback except onIllegalArgument still opens the info dialog,
                        // with empty stats on failure, so the user always gets a result.
                        StreamInfoHandler taskListener = new StreamInfoHandler() {
                            @Override
                            public void onPostExecuteSuccede(final String result, final String html, final ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override
                            public void onPostExecuteFailed(final String url, final String badHtml) {
                                // The stream's address is stored in lastBadHtml, which isNewHtml
                                // compares item URIs against, so the bad page is not fetched again.
                                // The dialog still opens, with empty stats.
                                Audioplayer_1579230095_53b8370968_abed11c32c.this.lastBadHtml = item.uri;
                                showTrackInfo(item, ListenerStats.empty());
                            }
                            @Override
                            public void onJsoupError(final String url, final int errorCode) {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                            // A URL the task cannot use only closes the progress dialog and shows
                            // a toast; no info dialog opens.
                            @Override
                            public void onIllegalArgument(final String url) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1579230095_53b8370968_abed11c32c.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            @Override
                            public void onParserError() {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        // Kept in currentTask so cancelling the progress dialog or destroying the
                        // activity can stop it.
                        StreamInfoTask task = new StreamInfoTask(taskListener);
                        currentTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // onSuccess works on the dialogs directly, while the two failure callbacks
                    // post through handler. The description passed in must not be null, since its
                    // length is read. A non-empty description is joined to the title after a blank
                    // line.
                    LoadTaskListener taskListener = new LoadTaskListener() {
                        @Override
                        public void onSuccess(final String title, final String description) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            String temp = "";
                            final String sp = System.getProperty("line.separator");
                            if (description.length() > 0) {
                                temp = title + sp + sp + description;
                            }
                            else {
                                temp = title;
                            }
                            trackInfoTitle = temp;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                        @Override
                        public void onNotSupported(final int fileType) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audioplayer_1579230095_53b8370968_abed11c32c.this, R.string.file_not_supported, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                        @Override
                        public void on404() {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audioplayer_1579230095_53b8370968_abed11c32c.this, R.string.file_not_found, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    };
                    // Non-asset items pass their URI to FileInfoTask. Assets are opened with the
                    // playlist folder as prefix, so folder "a" and URI "b.mp3" open "a/b.mp3",
                    // while a null or empty folder uses the URI alone.
                    if (!item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(taskListener);
                        currentTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        AssetInfoTask task = new AssetInfoTask(taskListener);
                        currentTask = task;
                        try {
                            String file = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                file = dir + "/" + file;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task state and reports the file as not found.
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audioplayer_1579230095_53b8370968_abed11c32c.this, R.string.file_not_found, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast toast = Toast.makeText(Audioplayer_1579230095_53b8370968_abed11c32c.this, R.string.error_message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Activity-managed dialogs are cached once created, which is why the code calls
     * removeDialog(3) after each use, so the next showDialog(3) builds a fresh progress dialog.
     * Dialog 2 is kept and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater adbInflater = LayoutInflater.from(this);
                trackInfoView = adbInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not restored after a later recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item; with no task running, cancelling does nothing here.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A themeTextColor of -1 means derive: primaryColor becomes the foreground colour for the
     * toolbar theme colour. Any other value is used as given. accentColor is a dimmed mix of the
     * toolbar colour and primaryColor. If the toolbar theme attribute cannot be resolved,
     * primaryColor keeps its earlier value and accentColor equals it. Each control found is then
     * tinted.
     */
    private void applyThemeColors(int themeTextColor) {
        int lighterId = 0;
        if (themeTextColor == -1) {
            lighterId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (lighterId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, lighterId));
            }
        } else {
            primaryColor = themeTextColor;
        }
        accentColor = primaryColor;
        lighterId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (lighterId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, lighterId), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its colour, but the
     * text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * SHUFFLE is shown highlighted in primaryColor with the current drawable; SEQUENTIAL and any
     * other mode reset the drawable and use the dimmer accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            }
        }
    }

    /**
     * Both this activity's list and the service's list get the mode. The service's list is
     * reshuffled only when hasSameOrder says it is not this list, so one list is not shuffled
     * twice. The mode is stored with commit, a synchronous write, so the next getShuffleMode reads
     * it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle off only changes the mode field here; only switching to SHUFFLE
            // reorders the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                existingPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean igoreList = false;
                    if (playlist != null) {
                        if (existingPlaylist.hasSameOrder(playlist)) {
                            igoreList = true;
                        }
                    }
                    if (!igoreList) {
                        existingPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. ONE_TRACK and ALL_TRACKS are highlighted in
     * primaryColor, while OFF and any other mode use accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            }
        }
    }

    /**
     * The service is told first, then the local list, the icon and the preferences, which are
     * written with commit so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAge is passed through in
     * milliseconds; onCreate passes 86,400,000 (one day) normally and 0 while track info is shown
     * or restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.action.LOAD", null, this, Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230095_53b8370968_abed11c32c_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is put into the manager's static holder before the intent is sent, because the SAVE
     * action reads the list from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.action.SAVE", null, this, Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230095_53b8370968_abed11c32c_playlist.json");
        Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a freshly built list with this id and the current modes into the manager's holder, then
     * asks the manager to rebuild it from the four resource arrays and save the result to the same
     * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.class);
        Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
        x.id = "Audioplayer_1579230095_53b8370968_abed11c32c/playlist_0";
        x.source = Playlist.PlaylistSource.AUTOMATIC;
        x.shuffleMode = getShuffleMode();
        x.repeatMode = getRepeatMode();
        x.ownerClassName = getClass().getName();
        Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.setCurrentPlaylist(
          x.build()
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_files
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_titles
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_descriptions
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_types
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME",
          "Audioplayer_1579230095_53b8370968_abed11c32c_playlist.json"
        );
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true
        );
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Looks up the seek bar on every call. When the service plays this list, the bar is enabled
     * and, once the track is prepared, set to the duration, position and times, with
     * progressUpdater scheduled one second later if playing. Otherwise everything is reset to 0:00
     * with the no_track title and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = false;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    playing = true;
                }
            }
            if (playing) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's title replaces the shown one only when the title view was not
                    // looked up yet, or when no title or the no_track message is shown, so an
                    // error message is not overwritten.
                    if (trackTitleView == null
                      || trackTitleView != null && (statusText == null
                      || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posText = "0:00";
                    // A position of -1 from the service shows 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormat.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posText);
                    String duration = "0:00";
                    int total = audioService.getDuration();
                    if (total != -1) {
                        duration = TimeFormat.format(total);
                    }
                    setTotalTimeText(duration);
                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each refresh. Only user drags count; they seek only while the
                // service plays this list, but the time label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormat.format(progress);
                                setCurrentTimeText(time);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every second while the service is playing. It stops on pause or stop, or once
     * onStop clears seekBar, or after onDestroy clears audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String posText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormat.format(pos);
                    }
                    else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTimeText(posText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows share as an always-visible action when enabled and keeps the refresh item only when
     * refreshNeeded. A spinner requested before the menu existed is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = submenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;

                    case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;

                    default:
                    break;
                }
                MenuItem selectedMenuItem = submenu.findItem(selectedItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handledExtras false also lets the base class see the item. The shuffle entries set it false
     * after acting, and the repeat entries leave it true only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledExtras = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved first so the rebuilt list can return to it in
            // setupAdapter.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handledExtras = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handledExtras = false;
            }
            break;

            case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {
                handledExtras = false;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {
                handledExtras = false;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {
                handledExtras = false;
            }
            break;

            case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

            // Prefers the service's text when a track is prepared, ignoring the no_track message,
            // and appends the URI for remote items. Otherwise it uses the list's current item
            // through getNowPlayingText. If the text is still empty, the app name is shared
            // instead.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String locText = audioService.getNowPlayingText();
                    if (locText != null && locText.length() > 0
                      && !locText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, locText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlaying = getNowPlayingText(audioItem);
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
            }
            break;

            default:
            handledExtras = false;
            break;

        }
        boolean result = handledExtras;
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected reads the position back from
     * getItemId. Ringtone is offered only with telephony, and a null item still gets the sound
     * entries under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The saved preference wins, and with nothing stored it is SEQUENTIAL, so the playlist and
     * service fallbacks apply only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; saveListState uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, then gets a playlist. With
     * the manager idle, an expandable list is loaded through the manager and a fixed list is built
     * straight from resources. While the manager is still loading, the activity waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1579230095_53b8370968_abed11c32c_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(View.NO_ID) keeps whatever id the root of the music_controls layout
            // declares, instead of giving the inflated view a new one.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity's onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; many later calls use recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconResId == -1) {
            appIconResId = AppInfo.getAppNameResId(this);
        }
        // True when the info dialog was open or a fetch was pending; either forces a maximum age
        // of 0 for the playlist load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeAutoPlay = false;
        if (!Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_types,
              R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is one day; 0 is passed while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that cannot be expanded is built once from the four resource arrays with
                // the saved modes, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1579230095_53b8370968_abed11c32c/playlist_0";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_files,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_titles,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_descriptions,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                setupAdapter();
            }
        }
        else {
            // On a fresh start during a manager load the flags are recomputed; on recreation the
            // values restored above are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_types,
                  R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_files);
            }
            if (Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies a text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live, and only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The check that gates most UI updates: false when the service is not bound, when there is no
     * local list, or when the service plays a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
          && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from stopped, an expandable list is refreshed: EXPANDED triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll, player state and current track whenever the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds at most once per start; bindRequested prevents a second bind while the first is
     * pending. The three receivers are registered only if absent, and refreshPlayerUi shows the
     * idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the START action and
                // player type 0 go with the bind intent.
                Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230095_53b8370968_abed11c32c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels cache sync, unbinds
     * and resets bindRequested so onStart binds again, and unregisters and nulls the receivers so
     * onStart registers them again. The cached views are dropped and the spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * If the refresh item does not exist yet, refreshPending remembers the request for
     * onCreateOptionsMenu; otherwise the spinner replaces the item at once.
     */
    private void showRefreshSpinner() {
        boolean needRetry = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            needRetry = false;
        }
        refreshPending = needRetry;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Clears refreshPending as well, so a later menu creation does not show the spinner
            // again.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task so its callbacks do not touch dialogs of a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles cache entries with the files on disk and with playback. Its activity field must
     * be set before execute, since doInBackground reads everything through it. isCancelled is
     * checked before each item, and the result says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1579230095_53b8370968_abed11c32c activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Needs both a list and a bound cache service; with a bound audio service it also
            // syncs play state, otherwise only file state.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean usingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameAsCurrentItem = AudioItem.areSame(item, currentItem);
                            // A cached entry keeps its flag only when caching is enabled, it has a
                            // file name and that file exists; otherwise the flag is cleared. An
                            // uncached DOWNLOADED entry gets its flag set if the file exists, or
                            // is reset to NONE if it does not.
                            if (activity.cacheService.isKnown(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean deleteFile = true;
                                    if (enabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localPath = activity.cacheService.getCachedPath(fromUri);
                                            final File localFile = new File(localPath);
                                            if (localFile.exists()) {
                                                deleteFile = false;
                                            }
                                        }
                                    }
                                    if (deleteFile) {
                                        activity.cacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean deleteFile = true;
                                        if (enabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                final String localPath = activity.cacheService.getCachedPath(fromUri);
                                                final File localFile = new File(localPath);
                                                if (localFile.exists()) {
                                                    deleteFile = false;
                                                }
                                            }
                                        }
                                        if (deleteFile) {
                                            activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            activity.cacheService.setEntryFlag(fromUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued, downloadable, non-live item is downloaded when
                                // auto-download is on. An entry marked PLAYING or STREAMING that
                                // is not the current item of this list is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                  || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!usingCurrentPlaylist || !sameAsCurrentItem) {
                                        activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, matching the service.
                            if (usingCurrentPlaylist && sameAsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks above run; play states are
                    // left unchanged.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isKnown(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean deleteFile = true;
                                    if (enabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final String localPath = activity.cacheService.getCachedPath(fromUri);
                                            final File localFile = new File(localPath);
                                            if (localFile.exists()) {
                                                deleteFile = false;
                                            }
                                        }
                                    }
                                    if (deleteFile) {
                                        activity.cacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean deleteFile = true;
                                        if (enabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                final String localPath = activity.cacheService.getCachedPath(fromUri);
                                                final File localFile = new File(localPath);
                                                if (localFile.exists()) {
                                                    deleteFile = false;
                                                }
                                            }
                                        }
                                        if (deleteFile) {
                                            activity.cacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            activity.cacheService.setEntryFlag(fromUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after the background pass and redraws rows only when an entry
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(final Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index, in this activity's own preferences file with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Scrolls back to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then restores the
     * scroll. Autoplay starts only when the service is stopped, or paused on a different list, so
     * paused playback of this list is not restarted. autoPlayIndex is cleared whether or not it
     * played.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1579230095_53b8370968_abed11c32c));
        }
        else {
            PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                  || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // Without an explicit index, playback starts at track 0 only when resumeAutoPlay
                // asks for it.
                if (!resumeAutoPlay) {
                    return;
                }
                boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                  || (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(0);
                }
            }
            resumeAutoPlay = false;
        }
    }

    /**
     * The item id is the row position and the group id picks the action, matching
     * onCreateItemContextMenu; an id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound entries first need permission to write system settings; without it the system
            // settings screen is offered and the request resumes in onActivityResult.
            case 1:
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

            case 2:
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

            case 3:
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

            // Shares the item's text through ACTION_SEND; a missing list or item shows a toast
            // instead.
            case 4:
            if (showShareMenu) {
                Intent shareIntent = null;
                int errorResId;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = getNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        errorResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

            // Storing the item before showDialog(3) matters, because onPrepareDialog starts the
            // fetch for pendingItem.
            case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

            // Downloads a non-live, downloadable item and plays it when done. Each PendingIntent
            // gets a fresh request code from IdGenerator, so it does not reuse an earlier one with
            // an equal intent. The nested load intent lets the service reload this list from its
            // JSON file before playing.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int newRequestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager.createLoadIntent(this, "Audioplayer_1579230095_53b8370968_abed11c32c_playlist.json");
                        autoplayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, newRequestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads without autoplay, under the same downloadable and non-live checks as group
            // 11.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pauses only when the service plays this list and the row is its current track;
            // autoplay is turned off first.
            case 16: {
                if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Same guard as pause, but stops playback.
            case 17: {
                if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // For the current track of this list, playback seeks to 0 and the cached entry size is
            // reset. For any other row only the cache entry size is reset, and only with a bound
            // cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean shouldRefreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getItemUri(position), 0);
                        }
                        shouldRefreshList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setEntrySize(playlist.getItemUri(position), 0);
                        shouldRefreshList = true;
                    }
                    if (shouldRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the item's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list index is set even when nothing can play. Playback starts only when the adapter
     * returns an item and the service is bound. The title view is dropped so it is looked up
     * again, and if the binding was lost the play intent is also used to bind again, which skips
     * the UI refresh until onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter itemsAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (itemsAdapter != null) {
            audioItem = (AudioItem) itemsAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Looks the label up lazily, because onStop and the blinker rely on the same cached view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }
}
