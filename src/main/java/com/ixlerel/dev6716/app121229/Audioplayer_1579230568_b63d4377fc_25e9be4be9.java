/*
 * Runs one audio player screen: it shows a playlist, drives playback through a bound AudioService,
 * and keeps the screen in step with that service. The playlist is either built straight from
 * resource arrays or loaded and expanded by the playlist manager service, which hands the result
 * back through a static current-playlist slot and a local broadcast. Playback state comes back
 * through local broadcasts and a once-a-second progress runnable. Track-info dialogs are filled by
 * background fetch tasks, and ringtone and notification sounds are set only after the needed
 * permissions are granted. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters them.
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
 * The screen is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for the playlist adapter. Most state lives in fields shared by the service
 * callbacks, the broadcast receivers and the dialog code.
 */
public class Audioplayer_1579230568_b63d4377fc_25e9be4be9 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Cancelled and cleared in onStop, so a sync still running never outlives the visible screen.
     */
    private Audioplayer_1579230568_b63d4377fc_25e9be4be9.CacheSyncTask syncTask;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions use it for
     * the fallback "listening to" text.
     */
    int shareAppId = -1;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Both colours start out equal. applyThemeColors replaces them: the active colour tints the
     * controls and text, and the inactive colour tints shuffle and repeat when those modes are
     * off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Set when the player connection reports it is connected, and cleared on disconnect or when
     * onStop unbinds.
     */
    private boolean serviceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each tick of the blinker, so the current-time label shows and hides in turn.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so the runnables that task
     * callbacks post to it run on the UI thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is reset to -1 once a connection
     * or adapter refresh has acted on it.
     */
    private int autoPlayTrack;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Runs once the AudioService bind completes. It takes the service object, redraws the
     * controls, shares one Playlist object with the service when both hold the same list, and then
     * carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's serviceRef. The lines below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this screen's list starts the blinking time label.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty list that is the same playlist, this screen
            // adopts the service's object, so index and order changes are seen on both sides. If
            // the service holds no list or an empty one, this screen's list is handed over
            // instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Resetting retryCount and turning auto-play off means attaching to the
                        // list does not start or retry playback by itself.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index wins over the generic pending flag. For example,
                // AutoPlayTrack=3 plays track 3, while pendingAutoPlay alone plays track 0. Both
                // are cleared so the play does not repeat on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored preference, or from the playlist or
            // service when no preference can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service. On connect it selects the cache data file and merges this screen's
     * own cache file into it. That merge must come after changeCurrentFile, so the merge lands in
     * the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1579230568_b63d4377fc_25e9be4be9_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending load meant for the lost cache service is dropped together with the
            // binding.
            pendingLoad = null;
        }
    };
    /**
     * The tick only toggles visibility. Starting and stopping it is left to the paused-state code
     * and to hideLoadingText, which also makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Set when the activity hands off a non-configuration instance during recreation, and cleared
     * again in onPause.
     */
    private boolean retaining;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready; onCreate sets it
     * to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Moves the seek bar and the time label to the service's current position. It posts itself
     * again after 1000 ms only while the service is playing, so the loop ends on pause or stop.
     * refreshPlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if(audioService != null) {
                int position;
                if(seekBar != null) {
                    if ((position = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The info fetch now running, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and the result paths clear it.
     */
    LoadTask fetchTask;
    /**
     * Item whose info is being fetched. It is saved across recreation as GettingTrackInfo, so the
     * fetch can be restarted when the progress dialog is prepared again.
     */
    AudioItem pendingTrack;
    /**
     * URI of the last stream whose info page failed. isNewBadHtml compares against it, so the
     * fetch is not retried for that stream. It is volatile because task callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the contents of the info dialog. onSaveInstanceState stores them
     * and onCreate reads them back, so onPrepareDialog can redraw the dialog after recreation.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    /**
     * Vertical scroll of the dialog's description. onPrepareDialog reapplies it, and a new fetch
     * resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is open. Its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It is replaced by the manager's current playlist on the LOADED
     * and EXPANDED broadcasts, and may be the same object the service plays.
     */
    private Playlist playlist;
    private CacheServiceApi pendingLoad;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    /**
     * Whether the track resources need expanding by the playlist manager. It is computed in
     * onCreate and saved across recreation, and it decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Guards against a second bindService call while one is still pending. onStop clears it
     * together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The four menu flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Puts the share item into the action bar instead of removing it from the options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * The permission request type (1, 2 or 3) and track index wait here while a permission dialog
     * or the system settings screen is open. Every exit path resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * then shows the spinner once the item is created.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist can be refreshed. Without it onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean needRefresh;

    public Audioplayer_1579230568_b63d4377fc_25e9be4be9() {
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses, then the URI for remote items, all put into the listening_to string. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, the
     * URI alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present. Each present part after the first is preceded by ", ".
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + title + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                } else {
                    text = text + title;
                }

                // A remote item also gets its URI after a space, so the receiver of the share can
                // open the source.
                if(audioItem.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            } else {
                String uri;
                if((uri = audioItem.uri) != null && uri.length() > 0) {
                    text = text + audioItem.uri;
                }
            }
        }

        // An empty text still goes through the format string, so the result is the listening_to
        // resource with an empty argument.
        text = getString(R.string.listening_to, new Object[]{text});
        return text;
    }

    /**
     * Sets a ringtone once storage write permission is held. Request types 1, 2 and 3 map to
     * ringtone types 1, 2 and 4, which getRingtoneTypeName names ringtone, notification sound and
     * alarm sound. The type and index are stored first, because the permission result arrives
     * later in onRequestPermissionsResult.
     */
    private void startSetRingtoneWithPermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        // A value other than 0 (PERMISSION_GRANTED) means storage write access is not held yet.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises explaining the request, a confirm dialog comes first, and
            // the permission is requested only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int buttonNum) {
                        // -2 is the negative (Cancel) button and -1 the positive (OK) button. Both
                        // buttons share this listener, so it tells them apart by number.
                        switch(buttonNum) {
                            case -2:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                return;
                            case -1:
                                // The request type doubles as the request code, so
                                // onRequestPermissionsResult can tell the three sound kinds apart.
                                ActivityCompat.requestPermissions(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                                return;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // The permission is already held, so the sound is set at once. The request type 3 maps
            // to ringtone type 4; passing 3 itself would make getRingtoneTypeName throw.
            switch(requestType) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The age limit in
     * milliseconds goes to the manager as MAX_AGE_MILLISECS, and the result comes back through a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long ageMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.action.LOAD", (Uri)null, this, Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230568_b63d4377fc_25e9be4be9_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * Gives "audio_event": the lower-cased type name with the suffix added.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Takes the result of a track-info fetch and opens the info dialog. It is reached from task
     * callbacks, so the dialog work is posted to the UI handler. fetchTask and pendingTrack are
     * cleared first, so a later cancel of the progress dialog finds no task to cancel.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats loadResult) {
        fetchTask = null;
        pendingTrack = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // ListenerStats.empty() marks a failed or skipped fetch, so the listener
                    // section is left blank for it.
                    if(loadResult != null && loadResult != ListenerStats.empty()) {
                        String EOL = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Radio" and "Live Set" give "Radio", an empty line, then
                        // "Live Set".
                        trackInfoTitle = loadResult.getStreamTitle().length() > 0?   audioItem.title + EOL + EOL + loadResult.getStreamTitle() : audioItem.title;
                        // One line each for status, current and unique listeners, peak listeners,
                        // max listeners and bitrate, joined by the platform line separator. A
                        // status of 0 reads as offline.
                        trackInfoShoutcast = getString(loadResult.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)}) + EOL + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(loadResult.peakListeners)}) + EOL + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(loadResult.maxListeners)}) + EOL + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(loadResult.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use; onPrepareDialog then copies
                    // the trackInfo fields into it on each showing.
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Redraws the shuffle button: SEQUENTIAL resets the icon and dims it, and SHUFFLE tints it
     * with the active colour. Any other value takes the default branch and is dimmed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int iconColor;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, redraws the
     * indicator, saves the mode and optionally shows a toast. The toast is skipped for null or
     * empty text, as the options-menu callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null? audioService.getPlaylist() : null;
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the local list.
            // When both fields point to one object, the shuffle on the local list has already
            // reordered it, and a second shuffle is avoided.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE, which getShuffleMode reads before any other source.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is in place before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Redraws the repeat button: ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF show the
     * plain repeat icon. ONE_TRACK and ALL_TRACKS end tinted with the active colour and OFF with
     * the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int iconColor;
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the service and to the local list, then redraws the indicator,
     * saves the mode under REPEAT_MODE, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * A two-button confirm dialog. okListener receives both the OK and the Cancel press, and
     * cancelListener covers a back press or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage((CharSequence)message);
        dialogBuilder.setPositiveButton(android.R.string.ok, okListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, okListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Play and pause swap visibility. Pause shows only when the caller reports playing and the
     * service is holding this screen's playlist, so another screen's playback shows the play
     * button here. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when a cached file name is given and the file exists in the cache.
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed one. A null URI gives false, so no
     * fetch starts for it.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Explains why the system settings write permission is needed and, on OK, opens the system
     * screen for this package with request code 50. onActivityResult resumes the ringtone flow
     * from the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int buttonNum) {
                switch(buttonNum) {
                    case -2:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over. When the service has no list of
        // its own, the new list is handed over as it stands.
        if(this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.sync();
                // Extra work is needed only when the service's list is a different object from
                // this screen's list. If it is another playlist altogether, the method returns and
                // the service's list is left alone.
                if(!currentPlaylist.isEqualTo((Object)this.playlist)) {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's current item is searched first as an item and then by URI in
                    // the new list. For example, if the service plays item "b.mp3" at index 4 but
                    // the new list holds it at index 2, the new list's current index becomes 2.
                    if(currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when nothing matched, leaves the new
                    // list's own current index unchanged.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes on the service's playback state, so the list rows can show
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * A themeColor of -1 derives the active colour from the toolbar theme's foreground. Any other
     * value is used as it is. The inactive colour is a dimmed mix of the toolbar theme colour and
     * the active colour, or equals the active colour when no toolbar theme resolves.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeResId));
            }
        } else {
            this.activeColor = themeColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId;
        if((toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarThemeResId), this.activeColor);
        }

        // Each control is tinted only if the layout has it, so a layout missing a view is skipped
        // without error.
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid in the playlist,
     * that the item is not a live stream, and that a ringtone (type 1) is only set on a phone. It
     * then starts SetRingtoneService with the item, the playlist's folder and the ringtone type.
     * Each failed check shows a long toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    // Live streams have no fixed file, so none of the three sound kinds can be set
                    // from them.
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Names ringtone types 1, 2 and 4 for the error toasts. Any other value, 3 included, throws
     * IllegalArgumentException, so callers must map request type 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch(ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String name = this.getString(nameResId);
        return name;
    }

    /**
     * Reads the seek bar again and syncs it, the times, the title and the buttons with the
     * service. When the service is missing or plays another list, it resets everything to 0:00 and
     * no_track, stops the blinker and redraws the rows.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that,
                // the bar stays at 0.
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view, no status text, or the no_track text. Other text, such as an
                    // error message, is kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int time;
                    if((time = this.audioService.getCurrentPosition()) != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTime(TimeFormat.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    if((time = this.audioService.getDuration()) != -1) {
                        this.setTotalTime(TimeFormat.format(time));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop only when the service is playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeks only for user drags, and only when the service holds this screen's list.
                // The time label follows the drag whenever a service is bound.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                    }
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.hideLoadingText();
                // playlistView is set in onCreate before this can run, so it is read here without
                // a null check.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Saves the current list through the manager service. The list itself goes through the static
     * setCurrent slot before startService, and only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.action.SAVE", (Uri)null, this, Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230568_b63d4377fc_25e9be4be9_playlist.json");
        Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.setCurrent(this.playlist);
        this.startService(intent);
    }

    /**
     * Makes trackIndex current, hands the list to the service and sends a play intent carrying
     * TRACK_INDEX. The track is looked up through the adapter; if the adapter or service is
     * missing nothing is sent, though the index change stays.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem track = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackUi look it up again and take the new track's
            // now-playing text.
            this.titleView = null;
            // The play intent is also used to bind when no bind exists yet. Flag 1
            // (BIND_AUTO_CREATE) creates the service if needed, and the connection callback then
            // redraws the controls.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Screen preferences that hold the shuffle and repeat modes, kept apart from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means no telephony. A null manager is counted as a
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner on the menu item. When the menu has not been created yet, it sets
     * refreshInProgress instead, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshMenu() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }

    }

    /**
     * Removes the spinner if the item exists and clears the waiting flag either way, so no spinner
     * appears after the menu is rebuilt.
     */
    private void hideRefreshMenu() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshInProgress = false;
    }

    /**
     * statusText keeps the text even when the view is missing. onSaveInstanceState stores it, and
     * other code compares it with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }

    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list to expand travels through the static setCurrent slot, not the intent, and
     * is set before startService. The manager saves the result afterwards.
     */
    private void startPlaylistExpand() {
        // The application context is used, so the manager's work does not hold on to this
        // activity.
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.class);
        // The builder gives only identity and modes. The tracks come from the four resource arrays
        // put in the intent below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1579230568_b63d4377fc_25e9be4be9/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.setCurrent(builder.build());
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_files);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_types);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230568_b63d4377fc_25e9be4be9_playlist.json");
        // The manager saves the expanded list itself, so the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll. Auto-play runs only when the service is stopped, or paused on another playlist.
     * For example, if the service is paused on this same list, autoPlayTrack is cleared without
     * playing, so the paused position is kept.
     */
    private void refreshPlaylistAdapter() {
        if(this.playlistView == null) {
            return;
        }

        if(this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1579230568_b63d4377fc_25e9be4be9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean currentIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !currentIsPlaying) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if(this.pendingAutoPlay) {
                boolean currentIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !currentIsPlaying) {
                    this.playTrackAt(0);
                }
            } else {
                // With nothing to auto-play, this returns before pendingAutoPlay is cleared.
                return;
            }

            this.pendingAutoPlay = false;
        }

    }

    /**
     * The saved preference comes first. loadRepeatModePref gives a mode, OFF by default, whenever
     * preferences can be read, so the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatModePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleModePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Missing keys give SEQUENTIAL; stored text must match a ShuffleMode constant name or valueOf
     * throws.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's own preferences. It runs on pause and before a refresh.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during layout, so row 0 is stored
            // instead.
            if(firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if(this.playlist != null) {
                        // playerState is stored by enum name and currentTrack by index, which may
                        // be -1.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Stops blinking and leaves the time label visible, whatever tick the blinker was on.
     */
    private void hideLoadingText() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adapter row tap. Negative indices, which mean no row, are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if(itemIndex >= 0) {
            this.playTrackAt(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id carries the action and the item id carries the track index, so
     * onContextItemSelected decodes both from the chosen item. The info entry is added only when
     * the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if(audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony, matching the check in
                // setRingtoneFromItem.
                if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if(this.notificationMenuEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if(this.alarmMenuEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(this.shareMenuEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1579230568_b63d4377fc_25e9be4be9_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        String[] parents = this.getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached under the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If the grant now holds, the
     * ringtone flow resumes through startSetRingtoneWithPermission, which still checks storage
     * permission; otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.permissionRequestType != -1 && this.permissionTrackIndex != -1) {
                        this.startSetRingtoneWithPermission(this.permissionRequestType, this.permissionTrackIndex);
                    }
                } else {
                    this.permissionRequestType = -1;
                    this.permissionTrackIndex = -1;
                }
            // There is no break, so after case 50 the superclass also gets the result.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service when
     * it holds this list, and otherwise only move the local current index and redraw the rows.
     */
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        // Without a playlist the play intent asks for track 0. PLAYER_TYPE 0 is
                        // sent as a fixed value.
                        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if(this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(this.isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                    // indicator's look.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }
        }

    }

    /**
     * The item id is the track index, and -1 marks items not built by onCreateItemContextMenu,
     * which go to the superclass. Groups 1 to 3 need the settings grant first, then storage
     * permission, before the sound is set.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the selected item as plain text through ACTION_SEND. If the built text is
                // empty, the app-name text is used.
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent intent = null;
                        int textResId;
                        String text;
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if(selectedItem != null) {
                                text = this.buildNowPlayingText(selectedItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.shareAppId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                textResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            textResId = R.string.error_no_playlist;
                            Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 6 starts the info fetch: the item is stored as pendingTrack and dialog 3
                // is shown, and onPrepareDialog for dialog 3 starts the task.
                case 6:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if(selectedItem != null) {
                            this.pendingTrack = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the item into the cache and plays it when done. The play intent
                // carries the track index, the playlist id, the manager prefix and a pending load
                // intent, and is wrapped in a PendingIntent for the cache service to fire. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // The request code for the play PendingIntent comes from IdGenerator,
                            // so a second download-and-play is not merged with the first.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.getPackagePrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.createLoadIntent(this, "Audioplayer_1579230568_b63d4377fc_25e9be4be9_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // IdGenerator. PendingIntents with equal intents and the same
                            // code would be merged into one.
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // The download goes straight to the bound cache service, or else
                                // through a DOWNLOAD intent with the same autoplay PendingIntent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing: AUTOPLAY is false and no PendingIntent is attached.
                case 12:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if(this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if(selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    this.playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the chosen row is the current track of the list the
                // service holds; a pause on any other row does nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                // Stop has the same condition as pause.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    break;
                // Restarts the current track from position 0 and resets its cache entry size to 0.
                // For any other track only the cache entry size is reset. The rows are redrawn
                // only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setEntrySize(this.playlist.getItemUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setEntrySize(this.playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file through the bound service, or through a DELETE
                // intent when not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if(selectedItem != null) {
                            if(this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // True is returned for each group handled above, even when a guard meant nothing was
            // done.
            return true;
        }
    }

    /**
     * Wires the controls and the list, restores the saved dialog and title state, then gets the
     * playlist either from the manager service or straight from resources, and finally sets
     * volume, ad, rotation and theme colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1579230568_b63d4377fc_25e9be4be9_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.next);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // Later code reads playlistView without a null check, so the layout must contain the
        // recycler.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);
        if(this.shareAppId == -1) {
            this.shareAppId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or still fetching before recreation.
        boolean savedShowingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = this.showingTrackInfo;
            // The saved key string must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrack != null) {
                // A saved pending fetch means the info dialog is in use, even if showingTrackInfo
                // was false.
                savedShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;
        if((intent = this.getIntent()) != null) {
            // AutoPlayTrack defaults to -1, which means nothing plays on its own.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is not busy loading, an expandable list is loaded from its saved file,
        // and a plain list is built at once from the four resource arrays. If the manager is busy,
        // its PLAYLIST_LOADED broadcast brings the list later.
        if(!Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_types, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // 86,400,000 ms is 24 hours. When the info dialog was in use before recreation, 0
                // is passed instead.
                long timeoutInMilliSeconds = !this.showingTrackInfo && !savedShowingTrackInfo? 86400000L : 0L;
                this.startPlaylistLoad(timeoutInMilliSeconds);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1579230568_b63d4377fc_25e9be4be9/playlist_7";
                Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_files, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_titles, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_descriptions, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out again. After recreation the saved
            // flags are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_types, R.array.Audioplayer_1579230568_b63d4377fc_25e9be4be9_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion already running shows the spinner now, or once the menu exists.
            if(Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded in displayRotation when the screen is created.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady gives a real colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while
     * fetching. Both clear their state on close, so onSaveInstanceState does not bring back a
     * closed dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info);
                trackInfoBuilder.setView(this.trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int buttonNum) {
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog.
                // With no task, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu: the share item is either pinned to the action bar or removed, and
     * the refresh item is kept only when the list can be refreshed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share stays in the action bar.
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept so the spinner can be set on it. A refresh asked for
        // earlier is shown now.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before teardown, so late callbacks
     * find no task or service.
     */
    public void onDestroy() {
        if(this.fetchTask != null) {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false, such as the shuffle entries, are also passed to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the refresh, so it can be restored when the
                // expanded list arrives.
                saveListState();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the superclass
                // gets them.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            // Shares what is playing. A prepared service gives its now-playing text plus the URI
            // of a remote track. Without one, the playlist's current item is used. An empty result
            // falls back to the app-name text.
            case R.id.share:
                String subject = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.isRemote()) {
                        if(subject.length() > 0) {
                            subject = subject + " ";
                        }

                        subject = subject + currentTrack.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", subject);
                startActivity(intent);
                handled = true;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retaining = false;
    }

    /**
     * Dialog 2 gets its text and visible sections from the trackInfo fields. Dialog 3 starts the
     * fetch for pendingTrack: stream info for live streams, and file or asset info for the others.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Nothing is filled unless the dialog is marked showing and its view exists.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistSeparator = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistTextLayout = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, listener and description sections each show their
                    // heading, line and text only for a non-empty value, and are otherwise set to
                    // GONE so no empty heading is left.
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }

                        if(artistTextLayout != null) {
                            artistTextLayout.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }

                        if(artistTextLayout != null) {
                            artistTextLayout.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumSeparator = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumTextLayout = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }

                        if(albumTextLayout != null) {
                            albumTextLayout.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }

                        if(albumTextLayout != null) {
                            albumTextLayout.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearSeparator = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearTextLayout = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }

                        if(yearTextLayout != null) {
                            yearTextLayout.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }

                        if(yearTextLayout != null) {
                            yearTextLayout.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextLayout = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextLayout != null) {
                            shoutcastTextLayout.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }

                        if(shoutcastTextLayout != null) {
                            shoutcastTextLayout.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextLayout = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextLayout != null) {
                            descriptionTextLayout.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted, so it runs after the new text is laid out.
                                // Scrolling at once would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }

                        if(descriptionTextLayout != null) {
                            descriptionTextLayout.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            case 3:
                // Live streams fetch listener stats, and other items read their file or asset
                // tags. Each path stores its task in fetchTask, so the progress dialog can cancel
                // it.
                if(this.pendingTrack != null) {
                    final AudioItem audioItem = this.pendingTrack;
                    if(audioItem.type.isLiveStream()) {
                        // A stream whose info page failed before gets no new fetch and goes
                        // straight to the dialog with empty stats.
                        if(this.isNewBadHtml(audioItem.uri)) {
                            this.pendingTrack = audioItem;
                            // Each failure except an illegal argument still opens the dialog, with
                            // empty stats. An illegal URL only removes the progress dialog and
                            // shows a toast.
                            StreamInfoHandler loadListener = new StreamInfoHandler() {
                                public final void onPostExecuteSuccede(String result, String html, ListenerStats stats) {
                                    showTrackInfo(audioItem, stats);
                                }
                                public final void onPostExecuteFailed(String url, String badHtml) {
                                    // The stream's address is stored in lastBadHtml, which isNewBadHtml
                                    // compares item URIs against, so the bad page is not fetched again.
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, ListenerStats.empty());
                                }
                                public final void onJsoupError(String url, int errorCode) {
                                    showTrackInfo(audioItem, ListenerStats.empty());
                                }
                                public final void onIllegalArgument(String url) {
                                    if(uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                                public final void onParserError() {
                                    showTrackInfo(audioItem, ListenerStats.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(loadListener);
                            this.fetchTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            this.showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        this.pendingTrack = audioItem;
                        LoadTaskListener infoListener = new LoadTaskListener() {
                            public final void onSuccess(String title, String description) {
                                fetchTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                // A description read from the file goes under the title after a blank
                                // line; the description section shows the item's own.
                                String EOL = System.getProperty("line.separator");
                                trackInfoTitle = description.length() > 0? title + EOL + EOL + description : title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                            // A file type the reader does not support closes the progress dialog
                            // with a toast, and no info dialog opens.
                            public final void onNotSupported(int fileType) {
                                fetchTask = null;
                                pendingTrack = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            // A missing remote file is reported the same way, with its own
                            // message.
                            public final void on404() {
                                fetchTask = null;
                                pendingTrack = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through a file descriptor and read by AssetInfoTask.
                        // Other URIs go to FileInfoTask as strings.
                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            this.fetchTask = assetInfoTask;

                            try {
                                // The asset path joins the playlist's folder and the item
                                // URI. For example, folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder uses the URI alone.
                                String fileName = audioItem.uri;
                                String folder = this.playlist != null? this.playlist.folder : null;
                                String assetPath; if(folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + fileName;
                                } else {
                                    assetPath = fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, and the catch below turns that into a toast.
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.fetchTask = null;
                                this.pendingTrack = null;
                                if(this.uiHandler != null) {
                                    this.uiHandler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            int resId = R.string.error_track_info_parse;
                                            String message = getString(resId, new Object[]{audioItem.title});
                                            Toast.makeText(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                            this.fetchTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if(this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audioplayer_1579230568_b63d4377fc_25e9be4be9.this, R.string.error_track_info_no_data, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            default:
                return;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes. OFF is the default
     * choice when the repeat mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int selectedItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleModeItem = submenu.findItem(selectedItemId);
                if(shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                }

                MenuItem repeatModeItem = submenu.findItem(selectedItemId);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the request type from startSetRingtoneWithPermission, and 3 maps to
     * ringtone type 4. A result of 0 in the first slot is PERMISSION_GRANTED.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        this.permissionRequestType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed: an EXPANDED status asks for a new
     * expansion, and a SAVED status reloads the file with the 24-hour limit.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }

        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents, the fetch in progress, the refresh flags and the title, so
     * onCreate can rebuild them.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's live scroll is read only while it is showing; otherwise the last stored
        // value is saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once and registers three local receivers, one each for playback,
     * ringtone results and playlist manager results. Each is registered only when its field is
     * null, so a repeated onStart does not register twice.
     */
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind uses the START action, with flag 1 (BIND_AUTO_CREATE) creating the service
            // if needed.
            Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Redraws now from whatever service reference is held; the connection callback redraws
        // again once the bind completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
     * unregisters each receiver, and drops cached views so the next onStart looks them up again.
     */
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the cached views makes the next refresh look them up in the current layout.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * A background colour of -1 leaves the controls' background alone. The filter colour then goes
     * to applyThemeColors, where -1 again means the theme default.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarColorFilter) {
        if(toolbarBackgroundColor != -1) {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout mainParent = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mainParent != null) {
                mainParent.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(toolbarColorFilter);
    }

    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Adopts a loaded or expanded playlist from the manager's static slot, keeps the stored modes,
     * syncs it into the service and redraws. A NOT_LOADED result starts an expansion, and an ERROR
     * with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist selectedItem;
            boolean isReplacingTracks = false;
            if("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: the service's list is swapped for the new
                // one only if it had none or held the old version of this list.
                isReplacingTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new list keeps the user's settings
                // rather than those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if((selectedItem = Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.getCurrent()) != null) {
                    playlist = selectedItem;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager; the expanded branch skips
                    // this because the expansion saves it.
                    savePlaylist();
                    if(isReplacingTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the tracks are expanded from resources.
                startPlaylistExpand();
            } else if("com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isReplacingTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if((selectedItem = Audioplayer_1579230568_b63d4377fc_25e9be4be9_PlaylistManager.getCurrent()) != null) {
                    playlist = selectedItem;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(isReplacingTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshMenu();
            } else if(!"com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlerel.dev6716.app121229.Audioplayer_1579230568_b63d4377fc_25e9be4be9.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }

                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service holds this screen's playlist, so broadcasts about other
     * playlists leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int newPosition;
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {

                if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and resets position and time, and the
                        // pause button appears at once.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideLoadingText();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and buttons. A title other than no_track is
                        // blanked rather than replaced.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            hideLoadingText();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the progress loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            hideLoadingText();
                            break;
                        // Paused starts the blinking time label; Playing, Stopped and Preparing
                        // stop it through hideLoadingText.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so they show the new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position, in the seek bar's units, defaults to 0 when the extra is
                        // missing.
                        newPosition = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormat.format(newPosition));
                    }

                } else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While stopped, other text is blanked unless
                    // the title already shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);

                } else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title; a missing message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

            return;
        }
    }

    /**
     * Brings the cache entries of the list's items in line with what is on disk and what the
     * service is playing. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1579230568_b63d4377fc_25e9be4be9 activity;

        protected final Boolean doInBackground(Object... params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache switched off, every cached file counts as missing, so flagged
                // entries are cleared.
                boolean cacheAvailable = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row of this list counts as current.
                    AudioItem currentItem = currentIsPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.isKnown(audioUri)) {
                                CacheItem entryItem = activity.audioCacheService.getCacheItem(audioUri);
                                CacheItem.CacheState entryState;
                                boolean cachedFileExists;
                                // A cached flag whose file is gone is cleared. A DOWNLOADED entry
                                // is flagged if its file exists and reset to NONE if not.
                                if (entryItem.cached) {
                                    cachedFileExists = cacheAvailable && activity.isCachedFilePresent(entryItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setEntryFlag(audioUri, false);
                                        dataChanged = true;
                                    }
                                } else if (entryItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileExists = cacheAvailable && activity.isCachedFilePresent(entryItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setEntryFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                entryState = entryItem.state;
                                // With auto-download on, a QUEUED entry starts downloading if the
                                // item can be downloaded and is not a live stream.
                                if (autoDownload && entryState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (entryState == CacheItem.CacheState.PLAYING || entryState == CacheItem.CacheState.STREAMING) {
                                    if (!currentIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current row takes STREAMING or PLAYING from the service, or
                            // PAUSED when paused; a stopped service leaves the row's state as it
                            // is.
                            if (currentIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files; play
                    // states are left alone.
                    int trackCount = activity.playlist.size();

                    for(int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isKnown(audioUri)) {
                                CacheItem entryItem = activity.audioCacheService.getCacheItem(audioUri);
                                boolean cachedFileExists;
                                if (entryItem.cached) {
                                    cachedFileExists = cacheAvailable && activity.isCachedFilePresent(entryItem.fileName);
                                    if (cachedFileExists) {
                                        // An entry whose file is still there is skipped, so
                                        // dataChanged is not set for it.
                                        continue;
                                    }

                                    activity.audioCacheService.setEntryFlag(audioUri, false);
                                } else {
                                    if (entryItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    cachedFileExists = cacheAvailable && activity.isCachedFilePresent(entryItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setEntryFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any entry was changed.
            return Boolean.valueOf(dataChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not redraw the rows, even if it changed entries before stopping.
         */
        protected final void onPostExecute(Boolean dataChanged) {
            if (!isCancelled() && dataChanged.booleanValue()) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
