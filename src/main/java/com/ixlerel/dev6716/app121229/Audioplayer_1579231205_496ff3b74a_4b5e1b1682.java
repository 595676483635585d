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
import android.media.RingtoneManager;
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
 * Single screen that plays as the click listener for every control button and, through
 * refreshList, as the row-click and row-context-menu listener of the PlaylistAdapter, so all user
 * input arrives at the methods of this class.
 */
public class Audioplayer_1579231205_496ff3b74a_4b5e1b1682 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Its negation is passed as the last argument of the base class onCreateOptionsMenu overload,
     * so with the value true that argument is false.
     */
    private static boolean sEnabled = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Receives the result actions of the ringtone service; it is registered in onStart and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps playback broadcasts from AudioService onto the player controls; it is registered for
     * exactly these five actions in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so a service that plays a different
            // screen's playlist never moves this screen's seek bar, title or buttons; the check
            // also fails while audioService is null, before binding finishes.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant: Enum.valueOf
                // throws IllegalArgumentException on any other text and NullPointerException when
                // the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and the position resets to 0:00 before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlayerUi reads duration and position from the service again and
                    // schedules the one-second progress poll, so the seek bar advances between
                    // position broadcasts.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        break;
                    // While paused the current time blinks through blinkTimer; Preparing, Playing
                    // and Stopped all stop the blink and make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The title is cleared on stop, but the no_track placeholder is kept, so a
                    // screen that never played keeps showing it instead of going blank.
                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        stopBlinkAndShowTime();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the whole list is rebound, so rows that depend on the
                // current track or player state are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as the seek bar maximum, which refreshPlayerUi
                // sets from audioService.getDuration(), so it can be applied to the seek bar
                // unchanged.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormat.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track placeholder; a real text is blanked
                // when the service is already stopped and the title is not the placeholder,
                // matching what the Stopped case does.
                String text = intent
                        .getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a broadcast without a
                // message leaves the title as it is.
                String message = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Cache service receiver with no handling; it is neither created nor registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the answers to the LOAD, EXPAND and SAVE requests sent by startLoadPlaylist,
     * expandPlaylist and savePlaylist, and moves the playlist published by the manager into this
     * activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Gives the service the newly loaded playlist while keeping its playback position: when
         * the service holds a different version of the same playlist, the track it is playing is
         * found again in the new list. When the service plays an unrelated playlist the method
         * returns before setPlaylist, so that playback is not disturbed.
         */
        private void applyPlaylistToService(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // Playlist.sync() runs before the comparisons below, so they see its result.
                    Playlist.sync();
                    // Both call sites assign the loaded playlist to the outer field before
                    // calling, so this compares the service playlist with the new one; an equal
                    // playlist needs no index carried over.
                    if (!servicePlaylist.isEqualTo(Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // Keep the track index of the service playlist.
                        int index = servicePlaylist.getCurrentIndex();
                        // The service index is trusted only if it still points at the item being
                        // played. Example: the service index is 3 but the item at 3 is no longer
                        // the now-playing item, which now sits at 5 in the new list; indexOf
                        // returns 5 and that becomes the new current index.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem nowPlayingItem = audioService.getCurrentItem();
                            if (nowPlayingItem != null) {
                                // Find the now playing item by item, then by uri.
                                index = playlist.indexOf(nowPlayingItem);
                                // When no equal item is found the uri alone is tried, so an entry
                                // whose other fields changed between versions of the list is still
                                // found.
                                if (index == -1) {
                                    index = playlist.indexOfUri(nowPlayingItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one out of range is not applied, and the new playlist
                        // then keeps its own current index.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The service's PlaybackState is copied into the playlist so saveListState
                    // later stores the real player state under "playerState".
                    playlist.playerState = audioService.getState();
                }
                // Reached whether or not the service had a playlist; the retry counter is reset
                // for the new list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed from the old playlist before the field is replaced: true when the service
            // has no playlist or already holds this screen's playlist.
            boolean appliedToService = false;
            if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    appliedToService = true;
                }
                // Modes come from preferences, or from the fallbacks in getShuffleMode and
                // getRepeatMode, and are stamped onto the loaded playlist so the user's current
                // choice wins over the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static shared slot, not in the
                // intent; a null slot leaves the current playlist and UI untouched.
                Playlist loadedPlaylist = Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back with the stamped modes through a SAVE
                    // request for the same file name.
                    savePlaylist();
                    // When the service held no playlist or this one, it receives the new object
                    // again, even if applyPlaylistToService returned early.
                    if (appliedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi does not start blinking, so a paused service playing this
                    // playlist restarts the blink here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is built again from the resource
                // arrays, the same request the refresh action sends.
                expandPlaylist();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED except for the save request, because
                // expandPlaylist already asks for saving after expansion; the refresh spinner
                // stops even when no playlist was published.
                if (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    appliedToService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (appliedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING stops the spinner, other errors leave it as it is.
                String statusString = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's playback state; doInBackground returns whether any record changed,
     * and onPostExecute then rebinds the list on the UI thread. It reads the activity's playlist,
     * audioService and audioCacheService fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1579231205_496ff3b74a_4b5e1b1682 activity;

        // Do the long-running work in here
        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // does nothing.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // With a service the loop also updates playing, streaming and paused states;
                    // without a service only the file checks run.
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the
                    // now-playing item, and the PLAYING and STREAMING entries below are then
                    // stopped because playingCurrentPlaylist is false.
                    AudioItem nowPlayingItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so that cancel(true) from onStop ends the pass at the
                        // next entry.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem current = playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            boolean isCurrentTrack = AudioItem.areSame(current, nowPlayingItem);
                            if (audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached loses the flag when its file is
                                // missing; with auto-cache turned off no file check is made, so
                                // the flag is cleared even if the file exists.
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if (autoCache) {
                                        if (isCachedFile(audioCacheService, uri)) {
                                            fileFound = true;
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (autoCache) {
                                        if (isCachedFile(audioCacheService, uri)) {
                                            fileFound = true;
                                        }
                                    }
                                    if (fileFound) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the flag and
                                // state updates above.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // never for items that are not downloadable or are live streams.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        audioCacheService.download(current.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even when the cache service does not know the uri yet: the
                            // current track is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED; a stopped service changes nothing.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the two file checks run, with the same rules as in
                    // the loop above.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem current = playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            if (audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if (autoCache) {
                                        if (isCachedFile(audioCacheService, uri)) {
                                            fileFound = true;
                                        }
                                    }
                                    if (!fileFound) {
                                        audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if (autoCache) {
                                        if (isCachedFile(audioCacheService, uri)) {
                                            fileFound = true;
                                        }
                                    }
                                    if (fileFound) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The primitive is boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        // This is in the UI thread, so we can mess with the UI
        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone; the null check covers
            // a task finishing before the list exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it with the app name resource id, which the share
     * actions pass to AppInfo.getAppName.
     */
    int appId = -1;
    /**
     * Receiver fields are null while unregistered; onStart creates and registers each only when
     * null, and onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Any running cache pass is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    // Activity states
    private boolean retainingConfig;
    /**
     * True while the track-info dialog is open; saved in the instance state, and when set at
     * startup onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Holds the uri of the last live stream whose info fetch reported failure; isDifferentHtml
     * compares against it so that uri is not fetched again. Volatile because it is written from
     * task callbacks; it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll offset of the description; read from the dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Dialog contents are kept in fields, not only in views, so they survive recreation through
     * the instance-state Bundle and can be rebound by onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
     * as a Parcelable and marks track info as pending in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoadTask loadTask;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * playlistIsExpandable says the playlist comes from the manager rather than straight from
     * resources; pendingPlaylistRefresh, when set, makes the next playlist install start track 0.
     */
    private boolean playlistIsExpandable, pendingPlaylistRefresh;
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog methods; they must differ from
     * each other.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    // Permissions var
    private static final int RINGTONE_REQ = 1;
    private static final int NOTIF_REQ = 2;
    private static final int ALARM_REQ = 3;
    private static final int WRITE_SETTINGS_REQ = 50;
    /**
     * Carry the sound request across the rationale dialog, the permission prompt and the settings
     * screen; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    // Activity vars containers
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColors; inactiveColor tints shuffle and repeat when they
     * are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last color from onToolbarSwatchReady, applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding is
     * true from the bindService call until onStop, and together they keep onStart from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
     * which onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction  = true;
    /**
     * Toggled on every blink tick; the value decides whether the next tick shows or hides the
     * time.
     */
    private boolean blinkOn = false;
    /**
     * Mirror of the track title text, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track placeholder by several handlers.
     */
    private String statusText;
    /**
     * Created with the activity on the UI thread, so posted runnables change dialogs there even
     * when a task callback runs elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // Auto play vars
    private int autoPlayTrack = -1;

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The text views, seek bar and buttons are looked up lazily and kept; onStop and playTrack
     * clear some of them so the next use finds them again.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    // Service vars. These get set in the service connection
    private AudioService audioService;
    private CacheServiceApi cacheServiceApi;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioService binder from the bindService calls in onStart and playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder must be a ServiceBinder; the checks below allow serviceRef to yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so buttons and seek bar match the service before the
            // playlist is reconciled.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A service without a playlist, or with an empty one, receives this screen's playlist
            // without auto-play. When it already holds the same playlist, the service's object is
            // adopted by both the activity and the adapter, so they share its current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play track starts now that the service exists and clears any
                // pending refresh; otherwise a pending refresh starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Icons are redrawn after binding because getShuffleMode and getRepeatMode fall back
            // to the service when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Stores the cache service, switches it to the shared "audio_cache.dat" file and then
            // merges this screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1579231205_496ff3b74a_4b5e1b1682_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheServiceApi is cleared here and audioCacheService is kept.
            cacheBound = false;
            cacheServiceApi = null;
        }
    };

    /**
     * Blink runnable: each tick flips the current time between visible and invisible. Example:
     * with blinkOn false the first tick hides the time and sets blinkOn true, and the next tick
     * shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms while it plays and reschedules itself through the
     * seek bar; it stops on its own once isPlaying() is false or the service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int p = audioService.getCurrentPosition();
                // A position of -1 means unknown; the time text then shows "0:00".
                if (p != -1) {
                    seekBar.setProgress(p);
                    String s = TimeFormat.format(p);
                    setCurrentTime(s);
                } else {
                    seekBar.setProgress(p);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in toasts for a RingtoneManager type; only the ringtone, notification and alarm
     * types are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same playlist, judged by isSamePlaylist rather than by object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the
     * telephony service is unavailable the result stays true.
     */
    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before Android M the system-settings permission is granted at install, so this is true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch, so the controls keep their background; applyColors still
     * runs, and its -1 case falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightDarkColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(lightDarkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key whether the parent screen is reachable.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound. The request is first stored as pending; without storage
     * permission the user either sees the rationale and is then asked, or is asked at once, and
     * onRequestPermissionsResult finishes the request. With permission the request code is mapped
     * to a RingtoneManager type, the sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermission(int requestId, int itemId) {
        pendingRequestCode = requestId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending code is used, so onRequestPermissionsResult
                                // gets the same code this request started with.
                                ActivityCompat.requestPermissions(Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining or cancelling drops the pending request, so a later
                            // permission result cannot set a sound for a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation required, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // We have permission already
            int type = -1;
            // A code other than the three sound codes leaves type at -1, and nothing is set.
            switch (requestId) {
                case RINGTONE_REQ:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case NOTIF_REQ:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case ALARM_REQ:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (type != -1) {
                setSoundForItem(itemId, type);
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains why the system-settings permission is needed and, on OK, opens the system screen
     * for this package; onActivityResult with WRITE_SETTINGS_REQ then checks the grant and
     * continues with checkStoragePermission for the stored row.
     */
    private void requestWriteSettingsPermission(int requestId, int itemId) {
        pendingRequestCode = requestId;
        pendingItemId = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQ);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Finishes a storage permission request: for the three sound codes a granted first result sets
     * the sound for the row stored in pendingItemId. Whatever the outcome, the pending request is
     * cleared afterwards, for other codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQ: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIF_REQ: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQ: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is judged by canWriteSettings(), not by resultCode; when granted and a request
        // is pending, the flow continues with the storage permission check.
        switch (requestCode) {
            case WRITE_SETTINGS_REQ:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        checkStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of setting a sound. Storage, playlist, row index, live streams and, for ringtones,
     * phone hardware are checked in that order, and each failure shows its own toast; on success
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setSoundForItem(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range row gives null and the could-not-get-item toast rather than an
                // exception.
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)"; a remote item then gets a space and its uri appended. Without a title the uri
     * alone is used, and the result is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of album, artist and year is
                // non-empty, and its parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String songInfo = " (";
                    if (hasAlbum) {
                        songInfo += album;
                        if (hasArtist) {
                            songInfo += ", " + artist;
                        }
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        songInfo += artist;
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        songInfo += year;
                    }
                    songInfo += ")";
                    title += songInfo;
                }
                // Only remote items get their uri appended.
                boolean hasShareableUri = item.isRemote();
                if (hasShareableUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes the music control buttons; views with other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service before the play
                    // intent, so play takes over from any other playlist; the track index is the
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous goes through the service;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same rule as previous: through the service when it plays this playlist, else
                // only the local index advances, with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a row: moves the local current index, reads the item through the adapter, gives the
     * service the playlist with auto-play off and sends a play intent with the index. Nothing is
     * sent when the adapter has no such item or the service is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Context context = this;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);
            context.startService(playIntent);
            // The title view is dropped so the next setTrackTitle finds it again, and
            // refreshPlayerUi's null check then replaces the title with the service's text.
            titleView = null;
            // Wait for asynch service connection to start if needed
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the controls are refreshed at once.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds a row's context menu; the group id encodes the action and the item id is the row
     * position, so onContextItemSelected knows both. The info entry is added only for a non-null
     * item, and the ringtone entry only on devices with phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row and is left to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info: the item is stored and the progress dialog shown;
            // onPrepareDialog for PROGRESS_DIALOG then starts the fetch for it.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        gettingTrackInfoItem = selected;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            // Set only for actions that start playback.
            boolean logEvent = false;
            switch (groupId) {
                // Groups 1 to 3 all follow the same chain: the system-settings permission first
                // when it is missing, then the storage permission, then setSoundForItem with the
                // matching type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(RINGTONE_REQ, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQ, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(NOTIF_REQ, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIF_REQ, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ALARM_REQ, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQ, itemId);
                        }
                    }
                    break;
                // Share sends the listening-to text for the row; an empty text falls back to the
                // app name.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = getListeningToText(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Builds a play PendingIntent that carries the row index, the playlist id, the
                // manager prefix, the title and a second PendingIntent for reloading the saved
                // playlist file. The cache service receives it and starts the download, called
                // directly when bound or through a DOWNLOAD intent with the auto-play extras
                // otherwise.
                case 11:
                    // Download and play when done
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Distinct request codes from IdGenerator.next keep the play and load
                            // PendingIntents from being matched to an earlier one with an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1579231205_496ff3b74a_4b5e1b1682_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 on both PendingIntent.getService calls; the distinct request
                            // codes keep them from matching each other.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same two routes as group 11, with AUTOPLAY false and no play
                // intent.
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    logEvent = true;
                    break;
                // Pause is sent only when the row is the current track of the playlist the service
                // plays; the retry count and auto-play are reset first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop uses the same guard as pause.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind to the start
                    if (audioService != null && playlist != null) {
                        // The current track seeks to 0 in the service; for the current track and
                        // any other row the cache entry size is reset to 0 when the cache service
                        // is bound, and the list is redrawn only if something changed.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete the cached file, directly through a bound cache service or with a DELETE
                // intent otherwise.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(selected.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, skipping the analytics step and the return
                // true below.
                default:
                    return super.onContextItemSelected(item);
            }
            // Actions that start playback fetch the event name and the activity title.
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, since the icons
     * and the menu read the same source; missing menu items are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode check mark
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the repeat mode check mark
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // An unknown repeat mode leaves the off entry checked.
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is shown as an action with an icon, or removed; the refresh item stays only
     * when needRefreshAction is set, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload takes the inflater and the negated sEnabled flag.
        return super.onCreateOptionsMenu(inflater, menu, !sEnabled);
    }

    /**
     * handled decides whether the superclass also sees the item; the shuffle cases leave it false,
     * so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so restoreListIndex can scroll back to
            // it once the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Menu changes pass no toast text, so setShuffleMode and setRepeatMode show
                // nothing.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes from the menu are applied only with a playlist; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Share text prefers the service's now-playing text when it is prepared, ignoring the
            // no_track placeholder, and appends a remote item's uri. Otherwise the local current
            // item is used, and as a last resort the app name.
            case R.id.share: {
                String songTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceSongTitle = audioService.getNowPlayingText();
                    if (serviceSongTitle != null && serviceSongTitle.length() > 0) {
                        if (!serviceSongTitle.equals(getString(R.string.no_track))) {
                            songTitle = getString(R.string.listening_to, serviceSongTitle);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    boolean hasShareableUri = nowPlayingItem != null && nowPlayingItem.isRemote();
                    if (hasShareableUri) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songTitle = getListeningToText(playlist.getCurrentItem());
                }
                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(
                                    Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop is marked handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    final Context context = this;
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, context,
                            audioService.getClass());
                    context.startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, redraws the icon, stores the
     * mode under "PLAYLIST_MODE" and shows the toast if any text is given. The service playlist is
     * shuffled only when its order differs from the local one, so when both fields hold the same
     * object it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist field and to
     * preferences under "REPEAT_MODE", so a later load stamps it onto the new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. A placeholder playlist with the fixed id, the current modes and this class as
     * owner is published in the shared slot first, then the spinner starts; the result comes back
     * to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent listIntent = new Intent(
                "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.EXPAND",
                null, context,
                Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1579231205_496ff3b74a_4b5e1b1682/playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.setSharedPlaylist(expander.build());
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_files);
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_titles);
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_descriptions);
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_types);
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579231205_496ff3b74a_4b5e1b1682_playlist.json");
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        startRefreshProgress();
    }

    /**
     * The current playlist is placed in the shared slot before the SAVE request, so the manager
     * saves this object under the playlist file name.
     */
    private void savePlaylist() {
        Context context = this;
        Intent listIntent = new Intent(
                "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.SAVE",
                null, context,
                Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.class
        );
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579231205_496ff3b74a_4b5e1b1682_playlist.json");
        Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.setSharedPlaylist(playlist);
        context.startService(listIntent);
    }

    /**
     * True for a non-null value different from the last failed uri; null gives false.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Ends a track-info fetch and opens the info dialog. The pending item and task are cleared at
     * once; the dialog work is posted to the UI handler because task callbacks call this method.
     * Files pass null stats, and live streams pass ListenerStats.empty() on failure.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        gettingTrackInfoItem = null;
        loadTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";
                    // The comparison with ListenerStats.empty() is by identity, so only that
                    // instance counts as no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title is shown below the item title, separated by a
                        // blank line.
                        trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title + newLine + newLine + stats.getStreamTitle() : item.title;
                        // Builds one line each for status, current and unique listeners, peak,
                        // maximum and bitrate; any non-zero status reads as online.
                        shoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * placeholder checks stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking the seek bar up first if onStop dropped
     * it.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Colors the controls. A lightDarkColor of -1 means the foreground color of the toolbar theme
     * attribute, if it resolves; inactiveColor is a dimmed variant of that theme color, or equals
     * activeColor without a theme. Shuffle and repeat start inactive and are recolored by their
     * icon updates.
     */
    private void applyColors(int lightDarkColor) {
        if (lightDarkColor == -1) {
            int customTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (customTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, customTheme));
            }
        } else {
            activeColor = lightDarkColor;
        }

        inactiveColor = activeColor;
        int customTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (customTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, customTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist later, and the saved scroll position is restored. It then consumes any pending
     * auto-play or refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audioplayer_1579231205_496ff3b74a_4b5e1b1682));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved list position.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused here is not restarted;
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // If the service is stopped or it is paused (but playing a
                    // different playlist), start playing this track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh the method ends here and leaves pendingPlaylistRefresh
                // unchanged.
                if (!pendingPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when started is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean showingPlay = true;
        if (started && isPlayingCurrentPlaylist()) {
            showingPlay = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the refresh spinner as the action view; before the menu exists only the request is
     * stored, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet, start when it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and any stored request, so a menu created later does not start it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * App-wide private preferences for shuffle and repeat; saveListState uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL; a stored name that is not a constant makes valueOf throw, and null
     * comes back only when no preferences object is available.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Defaults to OFF, with the same valueOf rule as the shuffle preference.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * The preference always wins when preferences exist; the playlist, then the service, then
     * SEQUENTIAL are used only when readShuffleModePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the inactive color, SHUFFLE keeps the icon and
     * uses the active color, and any other mode gets the plain icon and the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both active. In the ALL_TRACKS case the colorPrimary filter is replaced by
     * the active-color filter set at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatMode.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only for a non-empty uri whose cached path exists as a file.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachedPath(uri)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Context context = Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this;
        Intent listIntent = new Intent(
                "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.action.LOAD",
                null, context,
                Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.class
        );
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579231205_496ff3b74a_4b5e1b1682_playlist.json");
        listIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        context.startService(listIntent);
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * playlist the seek bar is enabled and, once prepared, gets the duration as maximum and the
     * position, and polling starts while playing. Otherwise everything is zeroed, disabled and
     * titled no_track, and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when there is no title view yet, no
                    // title, or the placeholder, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The position can be -1, show zeros then.
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        String s = TimeFormat.format(p);
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        String s = TimeFormat.format(total);
                        setTotalTime(s);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Each call while playing posts another poll, and each posted poll keeps
                    // rescheduling itself while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time text
                // follows the drag either way, and changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormat.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow isPlaying(), so a prepared but paused track shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkAndShowTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 replaced by 0, and, with a playlist, the player
     * state name and the current index in the activity's own preferences; it does nothing before
     * the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing until the time view has been
     * found once.
     */
    private void stopBlinkAndShowTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the screen in this order: toolbar title, inflated controls and their listeners, the
     * list, the app id, restored state, the auto-play request, then the playlist source, volume
     * keys, the ad, the display rotation and default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_activity_title);

        // The music controls are inflated from a stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play & pause buttons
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
        // Prev & next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Playlist mode indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Repeat mode indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Find a list view to use
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores the track-info dialog contents, the title, the spinner request and the playlist
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was open, which counts as pending
            // track info.
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is requested from the saved file and a
        // fixed one is built at once from the resource arrays. When the manager is already loading
        // or expanding, only the flags are recomputed on a fresh start and the spinner is shown
        // while expanding; the answer reaches the receiver registered in onStart.
        if (!Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_types,
                    R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start the maximum age is 86400000 ms, which is 24 hours;
                // while track info is shown or pending it is 0.
                startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id =
                        "Audioplayer_1579231205_496ff3b74a_4b5e1b1682/playlist_18";
                Playlist.PlaylistExpander withTracks = expander.fromResources(
                        this,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_files,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_titles,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_descriptions,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_types
                );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                // The fixed playlist is shown at once; refreshList only starts auto-play later,
                // once the service is connected.
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_types,
                        R.array.Audioplayer_1579231205_496ff3b74a_4b5e1b1682_track_files);
            }
            if (Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // This allows you to use the hardware buttons to control
        // media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add content ad at the bottom
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the theme colors until a toolbar swatch arrives.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the base class's delayed load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the dialogs used by showDialog. The track-info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo;
     * cancelling the progress dialog cancels the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The fields are cleared and the dialog removed only when a task exists.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: the track-info case binds the stored fields, and the progress case
     * starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id,dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section below shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Header
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the text scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);

                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Copied to a final local so the callbacks below keep the item even after the
                // field is cleared.
                final AudioItem requestedItem = gettingTrackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // Get current listener stats
                        if (isDifferentHtml(requestedItem.uri)) {
                            gettingTrackInfoItem = requestedItem;
                            StreamInfoHandler listener = new StreamInfoHandler() {
                                @Override
                                public void onPostExecuteSuccede(String result, String html, ListenerStats stats) {
                                    showTrackInfo(requestedItem, stats);
                                }
                                @Override
                                public void onPostExecuteFailed(String url, String badHtml) {
                                    // Records the failed uri before showing the item without
                                    // stats.
                                    lastBad7Html = requestedItem.uri;
                                    showTrackInfo(requestedItem, ListenerStats.empty());
                                }
                                @Override
                                public void onJsoupError(String url, int errorCode) {
                                    showTrackInfo(requestedItem, ListenerStats.empty());
                                }
                                @Override
                                public void onIllegalArgument(String url) {
                                    // An invalid stream address closes the progress dialog with a
                                    // toast and no info dialog.
                                    gettingTrackInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                    Toast.makeText(Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                                }
                                @Override
                                public void onParserError() {
                                    showTrackInfo(requestedItem, ListenerStats.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(requestedItem.uri);
                        } else {
                            showTrackInfo(requestedItem, ListenerStats.empty());
                        }
                    } else {
                        // Non-stream items go to an asset task or a file task; both report through
                        // the same listener.
                        gettingTrackInfoItem = requestedItem;
                        // Get file info
                        LoadTaskListener listener = new LoadTaskListener() {
                            @Override
                            public void onSuccess(String title, String description) {
                                showTrackInfo(requestedItem, null);
                            }
                            @Override
                            public void onNotSupported(int fileType) {
                                // Unsupported and missing files close the progress dialog with a
                                // toast instead of opening the info dialog.
                                gettingTrackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void on404() {
                                gettingTrackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                            }
                        };
                        // Asset paths get the playlist folder as prefix, so folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3"; the descriptor is opened on the UI thread
                        // before the task starts.
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            loadTask = assetTask;
                            try {
                                AssetFileDescriptor afd = null;
                                String fileUri = requestedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                afd = getAssets().openFd(fileUri);
                                assetTask.execute(afd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                loadTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            trackInfoTitle = requestedItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            // Removing before showing forces onCreateDialog to
                                            // build a fresh info dialog.
                                            removeDialog(TRACK_INFO_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read by uri through FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            loadTask = fileTask;
                            fileTask.execute(requestedItem.uri);
                        }
                    }
                } else {
                    // No item to show
                    if (handler != null) {
                        // Without an item both dialogs are removed on the handler and the info
                        // flag cleared, as after a restore with no pending item.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_DIALOG);
                                removeDialog(PROGRESS_DIALOG);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state; the scroll offset is read live from the dialog only while it is
     * shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, registers the three local receivers,
     * and refreshes the controls, so broadcasts are handled only from here until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bind to the audio services
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Context context = Audioplayer_1579231205_496ff3b74a_4b5e1b1682.this;
            Intent startService =  new Intent("com.ixlerel.dev6716.app121229.audio.action.START",
                    null, context, AudioService.class);
            // The player type extra is always 0 here, whatever onStart read into playerType.
            startService.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
            bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579231205_496ff3b74a_4b5e1b1682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Only an expandable playlist is reloaded on return: EXPANDED status expands again, SAVED
     * loads the file with a maximum age of 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long savedPlaylistMaxAgeMillis = 86400000L;
                startLoadPlaylist(savedPlaylistMaxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll position and track state each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache pass is cancelled, the service unbound, the receivers unregistered, the cached title
     * and seek bar dropped and the spinner stopped; the audioService reference itself is kept
     * until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            // Save the playlist if it is expandable and not saved yet.
            if (!Audioplayer_1579231205_496ff3b74a_4b5e1b1682_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callbacks no longer reach this activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
