/*
 * Shows the track list of one playlist with playback controls and per-row actions such as track
 * info, ringtone, share, download and cache handling. Playback runs in a bound AudioService, while
 * a separate playlist manager service, started with intents, loads, expands and saves the list and
 * answers through local broadcasts. currentPlaylist is the state everything shares: it is built
 * from resource arrays or taken from the manager, handed to the player in syncPlaylistWithService,
 * playTrackAt and the connection callback, and drawn by PlaylistAdapter. onStart binds the player
 * and registers the receivers, and onStop saves, unbinds and unregisters, so broadcast callbacks
 * arrive only between those two calls. Shuffle and repeat modes live in shared preferences and are
 * put back onto every newly delivered playlist.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Audio list screen with playback controls. It binds AudioService for playback and talks to the
 * PlaylistManager service through local broadcasts to load, expand and save the playlist. Row taps
 * and row context menus come from PlaylistAdapter.
 */
public class Audioplayer_1579230315_1db779917c_10c61e2f6a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * -1 means the name resource has not been looked up yet. onCreate resolves it once through
     * AppInfo, and both share paths use it for the fallback "listening to" text when no track text
     * can be built.
     */
    int appNameResId = -1;
    /**
     * The playlist manager reads and writes this file name. It goes into the load, save and expand
     * intents and into the reload intent built for download-and-play, so all of them refer to the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1579230315_1db779917c_10c61e2f6a_playlist.json";
    /**
     * When the cache service connects it is switched to this file, and then the file named on the
     * next line is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String ANDROMO_CACHE_FILENAME = "Audioplayer_1579230315_1db779917c_10c61e2f6a_cache.dat";
    /**
     * Shared preferences file for the shuffle and repeat modes, opened through getPrefs. The list
     * position keys below go to the activity's own getPreferences file instead, so the two sets of
     * keys are never in the same file.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev6716.app121229.AudioActivity";
    /**
     * Both mode keys store an enum constant's name() and are read back with valueOf, so a stored
     * name that no longer matches a constant makes loadRepeatModePref or loadShuffleModePref throw
     * IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written together by saveListPosition. Only the list index is read back, by
     * restoreListPosition, to scroll the list to the first fully visible row it had before.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them,
     * so the track-info dialog, the refresh spinner and the status text survive a configuration
     * change.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Int extra on the launch intent naming the row to play. It defaults to -1, and it is consumed
     * once, by whichever of onServiceConnected or refreshList first runs with both a playlist and
     * a service.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * PlaylistManagerReceiver compares incoming actions to the broadcast strings here with equals,
     * and the filter in onStart registers exactly these five broadcasts, so a string changed here
     * must also change wherever the manager sends it.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev6716.app121229.Audioplayer_1579230315_1db779917c_10c61e2f6a.PlaylistManager.broadcast.ERROR";
    /**
     * The status extra carries a PlaylistStatus constant name, which PlaylistManagerReceiver turns
     * back into the enum with valueOf.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS = "com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS";

    /**
     * The broadcasts AudioServiceReceiver listens for. The extras it reads from them use full
     * string keys written inline in that receiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app121229.broadcast.ERROR";
    /**
     * Index into the playlist, sent with play intents from onClick, playTrackAt and the
     * download-and-play pending intent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev6716.app121229.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev6716.app121229.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev6716.app121229.extra.AUTOPLAY";
    /**
     * When the cache service is not bound, these actions are sent with startService, which stands
     * in for the direct calls on audioCacheService.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.ixlerel.dev6716.app121229.AudioCache.action.DELETE";

    /**
     * Outcomes of SetRingtoneService, received by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR";

    /**
     * -1 used as a no-value marker: the inflated id of the controls stub, the starting track index
     * in onContextItemSelected and the starting resource id in getRingtoneTypeName.
     */
    private static final int NULL_RES = -1;

    /**
     * Copies of the repeat submenu item ids, used by onPrepareOptionsMenu to pick which item to
     * check.
     */
    private static final int repeat_mode_off = R.id.repeat_mode_off;
    private static final int repeat_mode_single = R.id.repeat_mode_single;
    private static final int repeat_mode_all = R.id.repeat_mode_all;

    /**
     * Copies of the shuffle submenu item ids. onPrepareOptionsMenu checks shuffle_mode_off only
     * for SEQUENTIAL and shuffle_mode_on for any other mode.
     */
    private static final int shuffle_mode_off = R.id.shuffle_mode_off;
    private static final int shuffle_mode_on = R.id.shuffle_mode_on;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int dialog_track_info = 2;
    private static final int dialog_get_track_info = 3;

    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE and to getRingtoneTypeName, which throws
     * IllegalArgumentException for any value other than these three.
     */
    private static final int sound_type_ringtone = 1;
    private static final int sound_type_notification = 2;
    private static final int sound_type_alarm = 4;

    /**
     * Context menu group ids. The group picks the action, and the menu item id carries the track
     * index (see onCreateItemContextMenu).
     */
    private static final int context_ringtone_id = 1;
    private static final int context_notification_id = 2;
    private static final int context_alarm_id = 3;
    private static final int context_share_id = 4;
    private static final int context_track_info_id = 6;
    private static final int context_download_play_id = 11;
    private static final int context_download_id = 12;
    private static final int context_cancel_download_id = 13;
    private static final int context_add_play_id = 14;
    private static final int context_play_all_id = 15;
    private static final int context_pause_id = 16;
    private static final int context_stop_id = 17;
    private static final int context_seek_start_id = 18;
    private static final int context_delete_cache_id = 19;

    /**
     * These request codes double as pendingRequestType values: setSoundWithPermission uses the
     * type as the permission request code, so onRequestPermissionsResult can switch on it.
     * REQUEST_WRITE_SETTINGS is a separate activity-result code.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Hold a sound request across a permission dialog or a trip to the system settings screen. -1
     * in either means nothing is pending, and every finishing path sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last toolbar color from onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;

    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no_track string to decide whether a title may be overwritten, and
     * it is saved across recreation.
     */
    private String statusText;
    /**
     * The list this screen shows. It may be the same object the player holds: onServiceConnected
     * adopts the service's instance when isSamePlaylist matches.
     */
    private Playlist currentPlaylist;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Most callers test it for
     * null, because it stays null until the first connection.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection delivers the service. While it is null, the cache actions fall
     * back to startService intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * CacheSyncTask reads the activity's fields through its own activity reference. onStop cancels
     * it if one is held here.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested stops onStart from issuing a second bindService while one is still pending.
     * onStop resets both flags after unbinding, so the next onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioCacheBound;
    private boolean bindRequested = false;
    /**
     * These flags decide which row menu items onCreateItemContextMenu adds, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * autoPlayTrack is a specific row from the launch intent. autoPlayPending asks for row 0 and
     * is only checked after an explicit index has been ruled out.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Decides whether the list comes from the playlist manager (load, expand, save on stop) or is
     * built at once from resources. It is kept in the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheServiceApi itemCache;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh spinner should appear before the options menu exists.
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is known, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Found in onCreateOptionsMenu and needed to attach or remove the spinner action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Text shown by the track-info dialog. It is filled just before showDialog and saved in the
     * bundle, so onPrepareDialog can rebuild the dialog after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Uri of the last live stream that gave no listener data. isDifferentFromLastBad skips a new
     * fetch for it. Task callbacks write it and the UI thread reads it, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is non-null only while a fetch runs, and is saved as a
     * parcelable so the fetch restarts when onPrepareDialog runs again after recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * Static, so a single helper serves every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new ActivityHelper();
    private static boolean firstRun = true;

    /**
     * Runs on the main thread after bindService from onStart or playTrackAt. It only hands the
     * screen's playlist to the service here, once both sides exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The null checks that follow cover a binder whose reference yields no service.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Receivers are unregistered while the screen is stopped, so a pause that happened
            // meanwhile sent no broadcast here. The blink is started again from the service's
            // current state.
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: the player has no list or an empty one, so it gets ours with retries
            // reset; it holds the same playlist, so this screen adopts the service's instance and
            // the adapter redraws from it; otherwise it plays another list and is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // We either just built the playlist or it was restored from storage, so
                    // pass it to the AudioService.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(p)) {
                    // Already playing. Sync player with UI.
                    currentPlaylist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // An explicit row wins over the generic request. For example, launched with
                // AutoPlayTrack 3, playTrackAt(3) runs and both fields are cleared, so
                // reconnecting later does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Looks for a service reference through ServiceBinder in the same way as playerConnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            // Switches the service to this screen's cache file first, then merges the other file
            // into it.
            audioCacheService.changeCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeCacheFile(ANDROMO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Both cache references go stale with the connection.
            itemCache = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. Both outcomes are received but change
     * nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {
                // Nothing to show when the ringtone was set.
            } else if (RINGTONE_ERROR.equals(action)) {
                // Nothing to show when setting the ringtone failed.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls. It registers in onStart and unregisters in
     * onStop, so it updates the controls only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's list are dropped, so this screen's controls never
            // show a track from another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The seek bar's maximum comes from getDuration in updateSeekBar, so this
                    // position is in the same units. The current-time label is formatted from the
                    // same value.
                    int pos = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime(TimeFormat.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. When the player is stopped and the screen
                // already shows something other than no_track, the new text is blanked instead, so
                // a stale name is not shown for a stopped player.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do when the track changes.
            } else if (BROADCAST_STATE_CHANGED.equals(action)) {
                String playState = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState, and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
                // Preparing shows the new title and resets to 0:00. Playing restarts the seek
                // updates. Paused starts the blink. Stopped resets the bar and clears the title
                // unless it already reads no_track.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets the maximum from the new duration and schedules
                        // progressUpdater while playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // resetSeekBar only zeroes progress and the current time. The total time
                        // keeps its last value.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                // Player errors replace the title, and statusText records it. updateSeekBar then
                // leaves the title alone unless statusText is null or no_track.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. The LOADED and EXPANDED branches differ only in
     * the save and blink steps, and in EXPANDED always stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before currentPlaylist is replaced, so it tells whether the player was
                // on the previous version of this list. A player with no list counts as playing
                // this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Read before the swap as well. The saved preferences, or failing those the
                // previous list's modes, override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded list through a static getter, not through the
                // broadcast's extras.
                Playlist p = Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Keeps the player's selection, then redraws and refreshes the indicators.
                    // Saving writes the list back with the modes just applied.
                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // Sets the playlist on the player even when syncPlaylistWithService returned
                    // early, for example when the player had no list.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no stored list available, the manager is asked to rebuild it, and the
                // answer comes back as EXPANDED or ERROR.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same ordering as the LOADED branch. The list is not saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list came back, so the spinner never stays on after an
                // expansion finishes.
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // This local shadows the statusText field, so an error status does not change the
                // title text.
                String statusText = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
                    // is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the playing track selected.
    private void syncPlaylistWithService(Playlist playlist) {
        // Callers pass currentPlaylist, and the isEqualTo check below also compares with
        // currentPlaylist.
        if (audioService != null && playlist != null) {
            // When the player has no list, no index needs keeping, and the list is handed over
            // directly at the end.
            Playlist playbackPlaylist = audioService.getPlaylist();
            if (playbackPlaylist != null) {
                Playlist.sync();
                // A list the player reports as equal needs no index search. A different playlist,
                // one that fails isSamePlaylist, is left with the player untouched, and this
                // method returns without handing anything over.
                if (!playbackPlaylist.isEqualTo(currentPlaylist)) {
                    // From here on: keep the player's current index if it still points at the
                    // playing item. Otherwise search the new list for the playing item, first by
                    // item and then by uri, or use -1 when nothing is playing.
                    if (!playbackPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // What is the currently-selected track?
                    int trackIndex = playbackPlaylist.getCurrentIndex();

                    // Is current selection playing?
                    if (trackIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // No, get the currently-playing item for search parameters
                        AudioItem currentItem = audioService.getCurrentItem();
                        // For example, if the player's index 4 no longer names the playing item
                        // and the reloaded list holds that item at 6, indexOf returns 6. If only
                        // the uri matches, indexOfUri finds it.
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If we found our track, set it.
                    if (playlist.isValidIndex(trackIndex)) {
                        // An index of -1, or one outside the new list, leaves the new list's own
                        // selection as it was.
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Transfer the playback state to the new list.
                playlist.playerState = audioService.getState();
            }

            // Before this point the player's state was copied into playlist.playerState so rows
            // show it. Retries reset for the new list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks storage permission before setting a sound. If a rationale is needed, a confirm dialog
     * asks first, and OK requests the permission. Otherwise the request goes out at once. In both
     * cases the answer comes to onRequestPermissionsResult with the type as request code. With
     * permission already granted the sound is set here.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // The pending fields stay set while the request is out, because the result callback reads
        // the track index from them.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Cancel or any other button clears the pending request. Only OK keeps it for the
            // permission result.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audioplayer_1579230315_1db779917c_10c61e2f6a.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // The type doubles as the request code, so the result handler can tell which sound was
            // asked for.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Granted already: dispatch by type, then clear the pending request.
        switch (type) {
            case PERMISSION_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, sound_type_ringtone);
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex, sound_type_notification);
                break;

            case PERMISSION_SET_ALARM_SOUND:
                setRingtoneOrSound(trackIndex, sound_type_alarm);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen, whose result
     * comes back to onActivityResult under REQUEST_WRITE_SETTINGS. The pending fields carry the
     * request across that trip.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings screen is opened for this app's own package, so the user only
                    // sees the toggle for this app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audioplayer_1579230315_1db779917c_10c61e2f6a.themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579230315_1db779917c_10c61e2f6a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the write-settings result is handled here. If writing is now allowed and a request is
     * pending, the flow continues to the storage-permission step. Otherwise the request is
     * dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the controls, restores saved state, then either waits for a load already in progress,
     * asks the manager to load, or builds the list from resources. Theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1579230315_1db779917c_10c61e2f6a_activity_title);

        // The controls layout is inflated into the stub here, before the button lookups below can
        // find any of its views.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
            controls.setInflatedId(NULL_RES);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Looked up once and kept. updatePlayPauseButtons repeats the same lookup when needed.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required: later code calls recyclerView.getAdapter() without checking
        // for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when the dialog was showing or a fetch was running before recreation. It forces the
        // load below to use a maximum age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            // The saved title is shown at once, before the player reconnects and before
            // updateSeekBar may replace it.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            // Kept from the saved state. It is only recomputed below when no load is in progress
            // or on a fresh start.
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. autoPlayPending is always false after onCreate.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation, no second load
        // starts. The coming broadcast delivers the list.
        if (!Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.isLoading(this)) {
            // We are not loading a list. Let's check for one...

            // Does the resources represent an expandable playlist?
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_types,
                    R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_files);

            if (playlistIsExpandable) {
                // Load the playlist from storage, if available.
                needRefreshAction = true;

                // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 24L * 60 * 60 * 1000;
                // 0 while track info is being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Build the list from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id and owner as expandPlaylist, so both build paths describe the
                // same playlist.
                expander.id = "Audioplayer_1579230315_1db779917c_10c61e2f6a/playlist_2";
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_files,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_titles,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_descriptions,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built at once, then drawn right away. Nothing needs saving, because it always
                // comes from resources.
                currentPlaylist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from resources. On recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_types,
                        R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // A running expansion shows the spinner. If the menu is not created yet, the spinner
            // request is kept for onCreateOptionsMenu.
            if (Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each one once and onPrepareDialog runs before every
     * showing. removeDialog discards one so the next showDialog rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialog_track_info:
                // Kept in a field, so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                // after rotation.
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                return dialog;

            case dialog_get_track_info:
                // Cancelling stops and forgets the fetch and removes the dialog, but only when a
                // task is still held.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Audioplayer_1579230315_1db779917c_10c61e2f6a.this.trackInfoTask != null) {
                            Audioplayer_1579230315_1db779917c_10c61e2f6a.this.trackInfoTask.cancel(true);
                            Audioplayer_1579230315_1db779917c_10c61e2f6a.this.trackInfoTask = null;
                            Audioplayer_1579230315_1db779917c_10c61e2f6a.this.gettingTrackInfo = null;
                            removeDialog(dialog_get_track_info);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the info fetch when the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case dialog_track_info:
                // Filled only while the info should be visible. Each section below is shown only
                // when its text is non-empty, and hidden together with its heading and rule line
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title falls back to track_has_no_title.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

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

                            // The scroll is posted so it runs after the dialog's views are laid
                            // out. The saved offset is then applied to real content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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

            // Three fetch paths: live streams query stream info unless the uri is the last bad
            // one, assets read from an asset file descriptor, and anything else reads from the
            // uri. A null track, for example after a cancel, just removes the dialog.
            case dialog_get_track_info:
                final AudioItem track = gettingTrackInfo;

                if (track != null) {
                    // Live streams return before the file path below. A known bad uri goes
                    // straight to the empty-info dialog without a network call.
                    if (track.type.isLiveStream()) {
                        if (isDifferentFromLastBad(track.uri)) {
                            gettingTrackInfo = track;

                            // Every callback except onIllegalArgument ends in showTrackInfo, which
                            // shows the info dialog with whatever data came back.
                            final StreamInfoHandler listener = new StreamInfoHandler() {
                                @Override
                                public void onPostExecuteSuccede(String line, String html, ListenerStats result) {
                                    // Remember a stream that gave no info so it is not queried again.
                                    if (result == null || result == ListenerStats.empty()) {
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, result);
                                }

                                @Override
                                public void onPostExecuteFailed(String url, String badHtml) {
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, ListenerStats.empty());
                                }

                                @Override
                                public void onJsoupError(String url, int errorCode) {
                                    showTrackInfo(track, ListenerStats.empty());
                                }

                                // Here no info dialog appears: the progress dialog is removed and
                                // a toast reports the failure.
                                @Override
                                public void onIllegalArgument(String url) {
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(dialog_get_track_info);
                                    Toast.makeText(Audioplayer_1579230315_1db779917c_10c61e2f6a.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onParserError() {
                                    showTrackInfo(track, ListenerStats.empty());
                                }
                            };

                            // Stored before execute, so a cancel arriving at once can still stop
                            // it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(track.uri);
                        } else {
                            // We already know it's bad.
                            showTrackInfo(track, ListenerStats.empty());
                        }

                        return;
                    }

                    // Files and assets share one listener. Every outcome clears the task fields
                    // and removes the progress dialog.
                    gettingTrackInfo = track;

                    final LoadTaskListener listener = new LoadTaskListener() {
                        @Override
                        public void onSuccess(String title, String description) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(dialog_get_track_info);
                            // The file's own title, with its tags after a blank line; no listener figures.
                            String newline = System.getProperty("line.separator");
                            // For title "Song" and tag text "Tag" this gives "Song", two line
                            // separators, then "Tag". An empty description leaves just "Song".
                            trackInfoTitle = description.length() > 0 ? title + newline + newline + description : title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            // The description always comes from the playlist item, not from the
                            // file.
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(dialog_track_info);
                        }

                        @Override
                        public void onNotSupported(int fileType) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(dialog_get_track_info);
                            Toast.makeText(Audioplayer_1579230315_1db779917c_10c61e2f6a.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404() {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(dialog_get_track_info);
                            Toast.makeText(Audioplayer_1579230315_1db779917c_10c61e2f6a.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder
                            // uses "a.mp3" as it is.
                            String resourcePath = null;
                            String source = track.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                            if (folder == null || "".equals(folder)) {
                                resourcePath = source;
                            } else {
                                resourcePath = folder + "/" + source;
                            }

                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(resourcePath);

                            assetInfoTask.execute(fd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // The fallback info dialog is posted, so it opens after this prepare
                            // call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;

                        fileInfoTask.execute(track.uri);
                    }
                } else {
                    // The dialog is removed in a posted runnable, after this prepare call has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(dialog_get_track_info);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml. For example, with lastBadHtml
     * "s" and url "s", no new stream fetch starts.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from fetch callbacks. The task fields are cleared at once, and the dialog work is
     * posted to the main thread.
     */
    private void showTrackInfo(AudioItem track, ListenerStats result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            final AudioItem item = track;
            final ListenerStats loadResult = result;

            // On the main thread: remove the progress dialog, build the texts, then show the info
            // dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(dialog_get_track_info);

                    String shoutcast;
                    // ListenerStats.empty() is compared by identity. Only that shared instance,
                    // or null, counts as "no info".
                    if (loadResult != null && loadResult != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");

                        // The stream title is appended after two line separators, the same shape
                        // as the file path. With no stream title, only the track title is used.
                        String description = loadResult.getStreamTitle();
                        String title = item.title;
                        if (description.length() > 0) {
                            trackInfoTitle = title + newline + newline + description;
                        } else {
                            trackInfoTitle = title;
                        }

                        shoutcast = "";
                        // A non-zero status reads as online. Five lines follow, in order: status,
                        // current with unique listeners, peak, max and bitrate, separated by line
                        // separators with none at the end.
                        boolean live = loadResult.status != 0;
                        int lc = loadResult.currentListeners;
                        int tl = loadResult.uniqueListeners;
                        int pl = loadResult.peakListeners;
                        int ml = loadResult.maxListeners;
                        int br = loadResult.bitrate;

                        shoutcast += Audioplayer_1579230315_1db779917c_10c61e2f6a.this.getString(live ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;

                        // The current-listeners string takes two arguments. With 12 current and 30
                        // unique listeners, both numbers go into one line.
                        shoutcast += Audioplayer_1579230315_1db779917c_10c61e2f6a.this.getString(R.string.metadata_current_listeners, lc, tl);
                        shoutcast += newline;
                        shoutcast += Audioplayer_1579230315_1db779917c_10c61e2f6a.this.getString(R.string.metadata_peak_listeners, pl);
                        shoutcast += newline;
                        shoutcast += Audioplayer_1579230315_1db779917c_10c61e2f6a.this.getString(R.string.metadata_max_listeners, ml);
                        shoutcast += newline;
                        shoutcast += Audioplayer_1579230315_1db779917c_10c61e2f6a.this.getString(R.string.metadata_bitrate, br);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are cleared, so sections from an earlier track do not
                    // remain in the reused dialog view.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only when it is true.
                    Audioplayer_1579230315_1db779917c_10c61e2f6a.this.showingTrackInfo = true;
                    showDialog(dialog_track_info);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id. Back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when asked for and the player is on this screen's list.
     * Otherwise the play button shows. For example, playVisible true while another list plays
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        boolean yes = playVisible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (yes) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (yes) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the three sound types have names. Any other value throws before getString runs.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId = NULL_RES;
        switch (type) {
            case sound_type_ringtone:
                typeResId = R.string.ringtone;
                break;

            case sound_type_notification:
                typeResId = R.string.notification_sound;
                break;

            case sound_type_alarm:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    /**
     * True only when the player is known, this screen has a list, and isSamePlaylist matches the
     * player's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept and remembered only for expandable lists. A spinner requested earlier is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied here, once refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items matching the current modes each time the menu opens, since the
     * modes can change from the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks off, and every other mode checks on.
                int selectedItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? shuffle_mode_off : shuffle_mode_on;
                MenuItem optionItem = subMenu.findItem(selectedItemId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off, so OFF and any mode not listed below check the off item.
                int itemId = repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem optionItem = subMenu.findItem(itemId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the player's now-playing text. Without a prepared player it uses the selected
     * row, and the app name is the last fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // For example, player text "Song" with a remote uri U gives the listening_to text
                // for "Song", a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended only for remote items.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Used only when the player is not prepared and a row is selected.
                    message = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                // No usable text at all: the message names the app.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1579230315_1db779917c_10c61e2f6a.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can scroll back to it once
                // the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Handled only when a list exists. Otherwise the item goes to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The player is stopped through a startService intent, not a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the listening_to text as title (artist, album, year), followed by the source for
     * remote items. For example, title "T", artist "A", year "I" and a remote source "S" give "T
     * (A, I) S". Without a title, the source alone is used, or an empty string if there is none.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item. The result is still passed through the listening_to
        // template.
        String currentTrackTitle = "";

        if (item != null) {
            currentTrackTitle = item.title;
            if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // Despite its name, description holds item.year.
                String description = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;

                if (hasArtist || hasAlbum || hasDescription) {
                    currentTrackTitle += " (";

                    if (hasArtist) {
                        currentTrackTitle += artist;

                        if (hasAlbum) {
                            currentTrackTitle += ", " + album;
                        }

                        if (hasDescription) {
                            currentTrackTitle += ", " + description;
                        }
                    } else if (hasAlbum) {
                        currentTrackTitle += album;

                        if (hasDescription) {
                            currentTrackTitle += ", " + description;
                        }
                    } else if (hasDescription) {
                        currentTrackTitle += description;
                    }

                    currentTrackTitle += ")";
                }

                // For remote items the uri follows after a space. For example, "T (A)" with remote
                // uri U gives "T (A) U".
                if (item.isRemote()) {
                    if (currentTrackTitle.length() > 0) {
                        currentTrackTitle += " ";
                    }
                    currentTrackTitle += item.uri;
                }
            } else {
                // Without a title only the uri is used, or an empty string when the uri is missing
                // too.
                currentTrackTitle = "";
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    currentTrackTitle = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, currentTrackTitle);

        return message;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the row index as the menu item id, and the group id picks
        // the action.
        int trackIndex = NULL_RES;
        trackIndex = item.getItemId();

        // An id of -1 means no row, so the superclass handles it. Unknown groups also go to the
        // superclass through the default case.
        if (trackIndex != NULL_RES) {
            switch (item.getGroupId()) {
                case context_track_info_id:
                    // Info is fetched when the progress dialog is prepared. gettingTrackInfo must
                    // be set before showDialog.
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track != null) {
                            gettingTrackInfo = track;
                            showDialog(dialog_get_track_info);
                        }
                    }
                    break;

                case context_ringtone_id:
                {
                    // Two checks in order: first the write-settings permission (API 23 and up),
                    // then storage permission in setSoundWithPermission. The inner break leaves
                    // the switch once the settings request is shown.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackIndex);
                            break;
                        }
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, trackIndex);
                    }
                }
                break;

                case context_notification_id:
                {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                            break;
                        }
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

                case context_alarm_id:
                {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, trackIndex);
                            break;
                        }
                        setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

                case context_share_id:
                {
                    // Shares one row's text through a send intent. A missing row or list gives a
                    // toast instead.
                    if (shareEnabled) {
                        String message = "";
                        Intent shareIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case context_download_play_id:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        // Only downloadable, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code from IdGenerator, so
                            // it does not match, and then reuse, a pending intent made earlier for
                            // another track.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;

                            // Intent that starts playback once the download has finished.
                            Intent playIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent carries everything the player needs to start once
                            // the download finishes: row index, player type, playlist id, the
                            // manager's action prefix, the title and a pending intent that reloads
                            // the saved playlist file.
                            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
                            }
                            // The reload intent points at the same PLAYLIST_FILENAME the manager
                            // saves to.
                            Intent loadIntent = Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // If no pending intent comes back, nothing is downloaded and a toast
                            // is shown.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // When bound, the cache service gets the call directly. Otherwise
                                // it is started with the download action, the uri, autoplay true
                                // and the pending intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case context_download_id:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same direct-or-intent choice as above, with autoplay false and no
                            // play intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case context_cancel_download_id:
                    // Cancelling needs the bound service. There is no intent path for it.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case context_delete_cache_id:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion uses the direct call when bound and the delete intent
                            // otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }

                    break;

                case context_add_play_id:
                case context_play_all_id:
                    // Both play actions play the row from its index.
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                case context_pause_id:
                    // Acts only when the player is on this list and the row is its current one.
                    // Retries and autoplay are turned off before the pause intent.
                    if (audioService != null && currentPlaylist != null) {
                        boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case context_stop_id:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case context_seek_start_id:
                    if (audioService != null && currentPlaylist != null) {
                        // For the playing row: seek to 0 and reset its cache entry size. For any
                        // other row only the cache entry size is reset. The rows redraw when
                        // either happened.
                        boolean needNotify = false;

                        boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playing && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String source = currentPlaylist.getItemUri(trackIndex);
                                audioCacheService.setEntrySize(source, 0);
                            }
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            String source = currentPlaylist.getItemUri(trackIndex);
                            audioCacheService.setEntrySize(source, 0);
                            needNotify = true;
                        }

                        // needNotify stays false only when this is not the playing row and the
                        // cache service is not bound.
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Rows outside the list get an empty menu. Each item carries the row index as its id for
        // onContextItemSelected.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = currentPlaylist.getItem(trackIndex);

            if (item != null) {
                // The info item is added only when the row has an item. A null item gets a generic
                // header.
                menu.setHeaderTitle(item.title);

                menu.add(context_track_info_id, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone-capable device.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(context_ringtone_id, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(context_notification_id, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(context_alarm_id, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(context_share_id, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed, and onServiceConnected
        // follows on the main thread.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so repeated start and stop cycles never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so the controls first show their disabled, no-track
        // state.
        updateSeekBar();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(Audioplayer_1579230315_1db779917c_10c61e2f6a.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the player. It looks the bar up
     * again on every call, since onStop drops the reference.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Enabled only while the player holds this screen's list. Otherwise everything resets to
        // 0:00 and no_track.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The player's title replaces the shown one only if nothing meaningful is shown
                // yet, so an error message stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeString;
                int position = audioService.getCurrentPosition();
                // -1 means no position, shown as 0:00. The same applies to the duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime(timeString);

                int duration = audioService.getDuration();
                timeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setTotalTime(timeString);

                // Starts the once-a-second updates while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // Only moves made by the user seek, and only when the player is on this list. The time
            // label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });
            // The pause button appears only while the player reports playing.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not this list: disable the bar, reset the times, show no_track, stop the blink and
            // redraw the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime("0:00");
            Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the current time, looking the bar up when needed. The total time and the
     * title are left alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the label up only when needed.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view check, so it keeps the latest text for saved state and
     * comparisons even without a title view.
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
     * Needs the time label. Stopping the timer alone could leave the label invisible mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // On -1 the bar gets -1, which ProgressBar clamps to 0, and the label shows 0:00. It
        // reschedules itself only while playing, so a pause or stop ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audioplayer_1579230315_1db779917c_10c61e2f6a.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks in order: storage mounted, a list, a valid row, not a live stream, and for ringtones
     * a phone. Then SetRingtoneService gets the item, the playlist folder and the type, and its
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex)
                        ? currentPlaylist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // Live streams cannot become a sound. The toast names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (type != sound_type_ringtone || hasTelephony()) {
                        // Notification and alarm sounds skip the phone check.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        setRingtoneIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the storage state is exactly MEDIA_MOUNTED. Read-only mounts count as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole list to the player and starts the selected row, or row 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player is on this list it moves the track. Otherwise only the selection
                // in currentPlaylist moves and the rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Defaults to OFF when the key is absent. It returns null only when getPrefs does, and
     * getRepeatMode then falls back.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Defaults to SEQUENTIAL when the key is absent. A stored name that is not a ShuffleMode makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The preference wins whenever the preferences object exists, because the read supplies a
     * default. Only without preferences does it fall back to the list, then the player, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row. -1, when no row is fully visible, is stored as 0. The
     * player state and selected row are stored too, and commit writes at once.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selected = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selected == -1) {
                selected = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, selected);

                    if (currentPlaylist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selected = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(selected);
            }
        }
    }

    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // A tick with blinkVisible false hides the label and flips the flag, and the next tick
        // shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saving here lets the next refreshList scroll back to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared on every pause, so it is only true during a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A single toast is reused, so quick indicator taps replace its text instead of queueing
     * several toasts.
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
     * -1 means take the foreground color of the toolbar theme, and any other value is used as
     * given. The inactive color is the dimmed theme color against the active one, or equals the
     * active color when the theme attribute does not resolve.
     */
    private void applyThemeColors(int pColor) {
        if (pColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                pColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeResId));

                activeColor = pColor;
            }
        } else {
            activeColor = pColor;
        }

        // inactiveColor tints the shuffle and repeat indicators. The update methods switch an
        // indicator to activeColor when its mode is on.
        inactiveColor = activeColor;

        // The attribute is resolved a second time, because the first lookup only ran when pColor
        // was -1.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, themeResId), activeColor);
        }

        ImageView view = null;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * -1 as the toolbar color leaves the background alone. The title color goes to
     * applyThemeColors, where -1 again means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int titleTextColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save the result
     * afterwards, then shows the spinner. The answer comes as EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.class);
        // An empty list with this screen's id, modes and owner is handed to the manager before the
        // service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1579230315_1db779917c_10c61e2f6a/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives array resource ids, not their contents.
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_files);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230315_1db779917c_10c61e2f6a_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Removes the spinner and drops any pending request for it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The playlist goes to the manager through a static setter, which must run before startService
     * so the save sees this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. The answer comes back as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Selects the row in our list, then plays it only if the adapter has an item at that position
     * and the player is known.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        // Before the first refreshList there is no adapter, so item stays null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // The list goes to the player before the play intent, so the index refers to this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Dropped, so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // If not bound yet, it binds with the same play intent. Otherwise the controls refresh
            // at once.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps from PlaylistAdapter. Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffles this screen's list, then the player's list only when its order differs from ours.
     * When both are the same object, after onServiceConnected adopted it, it is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playbackPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (currentPlaylist != null) {
                    if (playbackPlaylist.hasSameOrder(currentPlaylist)) {
                        shuffle = false;
                    }
                }

                if (shuffle) {
                    playbackPlaylist.shuffle();
                }
            }
        }

        // The new mode is shown, saved to preferences and announced only when a message is given.
        // Menu choices pass null, so they show no toast.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applied to the player, the list, the indicator and preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, resets the icon and dims it. SHUFFLE only tints it
     * active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF resets to the plain icon and dims it. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain one, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows. Otherwise the key
     * is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only during a fetch. On recreation it restarts the fetch when the progress dialog
        // is prepared again.
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * The adapter is created once, with this activity as click and menu listener. Later calls only
     * swap its playlist, and then the saved scroll position is restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1579230315_1db779917c_10c61e2f6a);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // Auto play here fires only if the player is stopped, or paused on another list. For
        // example, reopening while this list plays leaves playback alone but still clears the
        // request.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED expands again, and SAVED
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list unless a save is already running.
        if (playlistIsExpandable && !Audioplayer_1579230315_1db779917c_10c61e2f6a_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a connection was made. bindRequested is reset so onStart can bind
        // again.
        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped, so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared on stop. A running expansion shows it again on the next onCreate.
        hideRefreshAction();
    }

    /**
     * A running fetch is cancelled, so its callbacks do not post dialogs for a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code is the sound type, and a grant sets that sound for pendingTrackIndex. The
     * pending fields are cleared whatever the outcome, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, sound_type_ringtone);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, sound_type_notification);
                }
                break;

            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, sound_type_alarm);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Whether the cached file of the track at the given address still exists on storage.
    private boolean cachedFileExists(String originalUrl) {
        // False when the cache service is not bound or the uri is empty. Otherwise it checks the
        // file at the service's cached path.
        return audioCacheService != null && originalUrl != null && originalUrl.length() > 0
                && new File(audioCacheService.getCachedPath(originalUrl)).exists();
    }

    /**
     * Reconciles cache entries for each row with the files on storage and with the player. The
     * result is a Boolean telling whether rows changed, and onPostExecute redraws the list when it
     * is true. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1579230315_1db779917c_10c61e2f6a activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.currentPlaylist;
            boolean needRefresh = false;

            if (playlist != null && activity.audioCacheService != null) {
                // A cached entry survives only while caching is enabled and its file still exists.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With a player known, entries are matched against its state. Without one, only
                // the file checks below run.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, the empty item makes areSame false for every row.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSameTrack = AudioItem.areSame(item, playingItem);

                            // Is this track known to the cache?
                            if (activity.audioCacheService.isKnown(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                // A cached entry whose file is gone loses its cached flag.
                                if (ci.cached) {
                                    boolean remove = true;

                                    // has file been moved/deleted?
                                    if (keepCached && activity.cachedFileExists(key)) {
                                        remove = false;
                                    }

                                    if (remove) {
                                        activity.audioCacheService.setEntryFlag(key, false);
                                        needRefresh = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry goes back to NONE when its file is
                                    // missing, or gets the cached flag when it exists. Either way
                                    // the rows redraw.
                                    boolean remove = true;

                                    // has file been moved/deleted?
                                    if (keepCached && activity.cachedFileExists(key)) {
                                        remove = false;
                                    }

                                    if (remove) {
                                        activity.audioCacheService.setEntryState(key, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setEntryFlag(key, true);
                                    }
                                    needRefresh = true;
                                }

                                // If enabled, resume queued downloads.
                                CacheItem.CacheState cs = ci.state;
                                // Queued downloads resume only with auto-download on and for
                                // downloadable, non-live items. PLAYING or STREAMING entries for
                                // rows that are not playing become STOPPED.
                                if (autoDownload && (cs == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!isPlaying || !isSameTrack)) {
                                    activity.audioCacheService.setEntryState(key, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The playing row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isSameTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the entry is left as it is.
                                    continue;
                                }
                                activity.audioCacheService.setEntryState(key, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and DOWNLOADED entries are checked.
                    // Rows needing no change skip the refresh flag.
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isKnown(key)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(key);
                                if (ci.cached) {
                                    // has file been moved/deleted?
                                    if (keepCached && activity.cachedFileExists(key)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setEntryFlag(key, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // has file been moved/deleted?
                                    if (keepCached && activity.cachedFileExists(key)) {
                                        activity.audioCacheService.setEntryFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Results arriving after a cancel are ignored.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The named preferences file is shared by every instance of this screen, unlike the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }
}
