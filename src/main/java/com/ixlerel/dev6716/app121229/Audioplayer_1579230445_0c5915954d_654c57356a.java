/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and offers
 * per-track actions: setting a system sound, sharing, showing track metadata and managing cached
 * downloads. onCreate either builds the playlist straight from resource arrays or asks the
 * PlaylistManager service to load or expand it, and the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which adopts the playlist, hands it to the service through
 * applyPlaylist and redraws the list. onStart binds AudioService and registers three receivers,
 * and onStop unbinds and unregisters them, so live service updates arrive only between those
 * calls. The activity's playlist and the service's are compared again and again with
 * isSamePlaylist, and most control updates happen only while isActivePlaylist holds. Shuffle and
 * repeat modes are kept in shared preferences and read back on every query.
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
 * The activity is its own click listener for the player buttons and its own PlaylistAdapter
 * listener, so row taps arrive in onItemClick, row menus are built in onCreateItemContextMenu, and
 * the chosen entry is decoded in onContextItemSelected.
 */
public class Audioplayer_1579230445_0c5915954d_654c57356a extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance shares it; in the shown code only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private static boolean sFirstLaunch = true;
    /**
     * Set by onToolbarSwatchReady when a main color other than -1 arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found;
     * updateControls and the service receiver compare it with the no_track string to decide
     * whether the title may be replaced, and it is kept in the saved instance state.
     */
    private String statusText;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; it selects the app name used in share text.
     */
    private int appInfoKey = -1;

    /**
     * Int value indicating the permission request currently pending user action.
     */
    private int pendingRequestType = -1;

    /**
     * Position value indicating the track affected by a permission request currently pending user action.
     */
    private int pendingTrackIndex = -1;

    /**
     * Holds the activity's current <code>Playlist</code> object.
     */
    private Playlist playlist;

    private CacheServiceApi itemCache;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A <code>Toast</code> object reused to avoid overlapping notifications.
     */
    private Toast toast = null;

    /**
     * Looked up in onCreate; playTrack, updateControls, onClick and the receivers call getAdapter
     * on it without a null check, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and shared by saveScroll and restoreScroll to record the first fully
     * visible row and return to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The color of the player controls.
     */
    private int normalColor = 0xDFFFFFFF;

    /**
     * The accent color to be used when shuffle or repeat is off.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy; a disconnect
     * only clears audioBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, isCachedFile reports false and the
     * cache actions in onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD
     * or DELETE intents, except cancel, which needs the bound service.
     */
    private AudioCacheService cacheService;
	
	/**
	 * Set when a bind is requested in onStart or playTrack, so onStart does not issue a second
	 * bind while the first is pending; it is reset together with audioBound in onStop.
	 */
	private boolean audioConnecting = false;
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * These flags gate the context menu entries, their handlers and the share item of the options
     * menu; all start true and nothing in the shown code changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Taken in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop, so they hear only broadcasts sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only those that are null, and onStop unregisters each one and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop; PlaylistSyncTask checks isCancelled before each item, so a
     * cancel ends its loop at the next item.
     */
    private PlaylistSyncTask syncTask;
	
    /**
     * These view references are filled lazily through findViewById by the setters; onStop clears
     * trackTitleView and seekBar and playTrack clears trackTitleView, so they are looked up again
     * against the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * The item whose track info is being fetched.
     */
    AudioItem trackInfoItem;

    /**
     * The task that is currently fetching track info.
     */
    LoadTask trackInfoTask;

    /**
     * True if the activity is currently showing track meta data.
     */
    boolean showingTrackInfo;

    /**
     * Hold the scroll position for the track metadata dialog.
     */
    int trackInfoScrollY;

    /**
     * Holds the title that is displayed in the track metadata dialog.
     */
    String trackTitle;
    /**
     * Together with trackTitle these hold the track info dialog's text: populateTrackInfo fills
     * them and always resets album, artist and year to empty, onSaveInstanceState and onCreate
     * carry them across re-creation, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Compared against a stream's uri before its metadata is fetched.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the
     * PlaylistManager; it chooses between loading through the manager and building the playlist
     * directly, and drives the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed together with autoPlayTrack by onServiceConnected and refreshList, each of which
     * resets it once it acts; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Flipped by the blinker on each run, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run there; showTrackInfo and onPrepareDialog use it to change dialogs after the
     * current callback has returned.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * The refresh menu item, present only after onCreateOptionsMenu kept it; while it is null,
     * showRefreshProgress records the request in startProgressPending instead of showing the
     * spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is kept in the saved instance state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1; it is played once both the
     * service and the playlist are available and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * the progress dialog starts the metadata fetch, and showTrackInfo replaces it with the info
     * dialog when the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Binding callbacks for AudioService; onServiceConnected reconciles this activity's playlist
     * with the service's and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            // The result of serviceRef.get() may be null, which the checks below allow for;
            // audioBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Runs before the playlists are reconciled, so the controls first reflect whatever
            // playlist the service already holds; later broadcasts update them as the state
            // changes.
            updateControls();
            if (audioService != null) {
                // A track paused on this playlist makes the elapsed time blink, as the Paused
                // broadcast does.
                if (isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // Use playlist if service doesn't have one yet
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, its object replaces the
                    // activity's own, so the current index, order and state come from the service
                    // and the adapter is pointed at it; a different non-empty service playlist is
                    // left alone, which keeps isActivePlaylist false.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Autoplay runs here when the service connects after the playlist is ready, while
                // refreshList covers the opposite order; this path plays regardless of the
                // service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; while it is bound, the cache actions call the
     * service object directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name goes to changeCurrentFile first, then this activity's own
            // cache file name goes to mergeCacheFile.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1579230445_0c5915954d_654c57356a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            itemCache = null;
        }
    };

    /**
     * The runnable handed to BlinkTimer toggles the current-time view and flips blinkVisible for
     * the next run; blinker.start is called when playback pauses on this playlist, and
     * stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and label and reposts itself only while isPlaying is true, so a pause or stop ends the
     * loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00; setProgress also receives -1, which the
                    // seek bar clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
	
	/**
	 * Builds the text shared for an item: the title, then the non-empty album, artist and year in
	 * parentheses, then the uri for remote items; an item without a title falls back to its uri.
	 * Example: title Song, empty album, artist Band, year 1999 on a local item gives Song (Band,
	 * 1999). The result always passes through R.string.listening_to, even when it is empty or the
	 * item is null.
	 */
	private String nowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Inside the parentheses the parts keep the order album, artist, year and are
                // joined with a comma and space, so artist and year give (Band, 1999) and year
                // alone gives (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String details = nowPlaying + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    details = details + ")";
                    nowPlaying = details;
                }
                // A remote item gets its uri after a space, for example Song (Band) followed by
                // the stream address.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
                result = nowPlaying;
            } else {
                // Without a title the uri alone is used; if that is empty as well, the formatted
                // string gets an empty argument.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Starts the set-sound step once write-storage permission is available. The type and row are
     * stored first because the rationale dialog and onRequestPermissionsResult read them later;
     * the request code is the type itself (1 ringtone, 2 notification, 3 alarm), so
     * onRequestPermissionsResult can pick the sound kind.
     */
    private void requestStoragePermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        // When access is already granted the job starts at once and the pending values are
        // cleared, since no permission callback will follow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
        }
        // When the platform says a rationale should be shown, the request waits for OK in a
        // confirmation dialog; Cancel, back or a tap outside clears the pending values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the pendingRequestType field
                                    // at click time, which still holds this call's type unless
                                    // another request replaced it in the meantime.
                                    ActivityCompat.requestPermissions(Audioplayer_1579230445_0c5915954d_654c57356a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );
            return;
        }
        // Without a rationale the system prompt is requested directly, and its answer arrives in
        // onRequestPermissionsResult under the same code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist JSON; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The age limit
     * travels in milliseconds: onCreate passes 0 when track info is being restored and one day
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230445_0c5915954d_654c57356a_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. The task and item fields are cleared at once, so a later
     * cancel of the progress dialog finds no task to stop, and the dialog work is posted to the
     * handler. In the posted runnable the progress dialog is removed before the info dialog is
     * shown, and showingTrackInfo is set before showDialog so onPrepareDialog fills the views; the
     * isNewHtml result is not used.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * ListenerStats.empty() is compared by reference, so only that exact object or null selects
     * the plain branch. With statistics, a non-empty stream title is appended after a blank line
     * (Radio, blank line, Song), and the stream text starts with online or offline from status !=
     * 0, followed by current and unique listeners, peak listeners, maximum listeners and bitrate,
     * one per line.
     */
    private void populateTrackInfo(final AudioItem item, final ListenerStats result) {
        if (result != null && result != ListenerStats.empty()) {
            final String ls = System.getProperty("line.separator");
            trackTitle = result.getStreamTitle().length() > 0 ? item.title + ls + ls + result.getStreamTitle() : item.title;
            trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast += ls + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + ls + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + ls + getString(R.string.metadata_max_listeners, result.maxListeners) + ls + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * SEQUENTIAL and any other unmatched mode show the shuffle icon in the dimmed accent color;
     * SHUFFLE only switches the tint to the normal color and keeps whichever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, saves it and shows the
     * optional toast. Switching to SHUFFLE reshuffles the activity's playlist, and the service's
     * playlist too unless actual.hasSameOrder(playlist) is true. The mode name is stored under
     * PLAYLIST_MODE, which getSavedShuffleMode parses with valueOf, so the enum names must stay
     * stable; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist actual = null;
        if (audioService != null) {
            actual = audioService.getPlaylist();
        }
        if (actual != null) {
            actual.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!actual.hasSameOrder(playlist)) {
                        actual.shuffle();
                    }
                } else {
                    actual.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the normal
     * color, and ALL_TRACKS shows the plain icon in the normal color; unmatched modes look like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's playlist field is set
     * directly; the name is stored under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible whenever both buttons exist: pause shows only when
     * playback has started and this activity's playlist is the one the service holds.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean status = started && isActivePlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!status) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!status) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * service's cache path for it; PlaylistSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String uri) {
        boolean result = false;
        if (cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File cached = new File(cacheService.getCachedPath(uri));
                result = cached.exists();
            }
        }
        return result;
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastBadHtml after a failed
     * stream-info fetch; after a failure on uri A, A gives false and any other uri B gives true.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow WRITE_SETTINGS. OK opens the system settings screen for this package
     * with request code 50, and onActivityResult resumes with the storage-permission step if
     * access was granted; the type and row are stored first for that resumption.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands the provided playlist to the <code>AudioService</code>. Does nothing if the service or the
     * playlist is null.
     * @param p The playlist to apply.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null) {
            if (p != null) {
                final Playlist actual = audioService.getPlaylist();
                if (actual != null) {
                    Playlist.sync();
                    // The comparison is against the playlist field, not p; every caller passes the
                    // field, so when the service's playlist equals it the index reconciliation is
                    // skipped and only the state is copied.
                    if (!actual.isEqualTo((Object) playlist)) {
                        // A different playlist on the service is left untouched: the method
                        // returns without handing p over.
                        if (!actual.isSamePlaylist(p)) {
                            return;
                        }
                        // The service's own index is kept only if it still points at the service's
                        // current item; otherwise that item is looked up in p, first with indexOf
                        // and then by uri. Example: the playing track sat at index 3 and the
                        // reloaded list gained a track before it, so indexOf finds it at 4 and p's
                        // cursor moves there.
                        int newIndex = actual.getCurrentIndex();
                        if (newIndex == -1 || !AudioItem.areSame(actual.getItem(newIndex), audioService.getCurrentItem())) {
                            final AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                newIndex = p.indexOf(item);
                                if (newIndex == -1) {
                                    newIndex = p.indexOfUri(item.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        // A track that cannot be found leaves -1, which isValidIndex rejects, so p
                        // keeps its own current index.
                        if (p.isValidIndex(newIndex)) {
                            p.setCurrentIndex(newIndex);
                        }
                    }
                    // p takes over the service's playback state, so saveScroll records the live
                    // state.
                    p.playerState = audioService.getState();
                }
                // Reached when the service had no playlist and after reconciling above.
                // retryCount is reset to 0 on every hand-over, as everywhere else the service
                // playlist is set.
                audioService.setPlaylist(p);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * The toast is created with empty text for the first non-empty message and reused afterwards;
     * null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
	
	/**
	 * A defaultColor of -1 means the normal color is derived from the toolbar theme's foreground;
	 * when no toolbar theme resolves, normalColor keeps its previous value. accentColor starts
	 * equal to normalColor and becomes the dimmed variant when the theme resolves; it marks the
	 * off state of shuffle and repeat.
	 */
	private void applyToolbarColor(int defaultColor) {
        if (defaultColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
                normalColor = defaultColor;
            }
        } else {
            normalColor = defaultColor;
        }
        accentColor = normalColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarThemeId), normalColor);
        }
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        final TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(normalColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(normalColor);
        }
    }
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones only, that isWifiOnly is true; each failure
	 * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
	 * folder and the sound type, and answers with a RINGTONE_SET or ERROR broadcast.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only TYPE_RINGTONE is gated here; the same isWifiOnly test decides whether
            // onCreateItemContextMenu offers the ringtone entry at all.
            if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up lazily, as the other setters do; nothing happens if the layout
     * lacks it.
     */
    private void setTimeTotal(String s) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Moves the activity playlist's cursor to position, hands the playlist to the service with a
     * reset retry count, and starts the service's play action for that index. Nothing is sent
     * while audioService is null or the adapter has no item at position, and recyclerView must
     * already exist. Clearing trackTitleView makes the next setTrackTitle look the view up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                // If the service is not bound, the same play intent is used to bind and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!audioBound) {
                    audioConnecting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setTimeCurrent(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Always yields the text audio_event; every caller discards the result.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even if the view cannot be found, so later comparisons and the saved
     * state follow what was requested.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the PlaylistManager: a playlist
     * built with only the fixed id, source, current modes and owner class is registered as the
     * manager's current playlist, then the EXPAND intent names the resource arrays and the file to
     * save to afterwards. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * hides it; the id matches the one onCreate gives the directly built playlist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1579230445_0c5915954d_654c57356a/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_files);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_types);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230445_0c5915954d_654c57356a_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Attaches a PlaylistAdapter on first use or swaps the playlist into the existing one,
     * restores the saved scroll row, then handles pending autoplay. A pending track plays only
     * when the service is stopped, or paused on a different playlist, so playback already running
     * or paused on this list is not restarted. autoPlayTrack is cleared either way; with no
     * service or playlist yet, the pending values wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1579230445_0c5915954d_654c57356a));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            int index = 0;
            boolean same;
            if (autoPlayTrack >= 0) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(index);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
	
	/**
	 * Playback modes live in this named preferences file, separate from the activity-private file
	 * that getPreferences uses for the scroll row and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Returns the <code>Playlist.RepeatMode</code> enumeration value from saved settings.
     * Returns <code>null</code> if no settings currently exist.
     * @return The enumeration value, or <code>null</code> if no settings exist.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final String saved = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(saved);
        }
        return result;
    }

    /**
     * Returns the <code>Playlist.ShuffleMode</code> enumeration value from saved settings.
     * Returns <code>null</code> if no settings currently exist.
     * @return The enumeration value, or <code>null</code> if no settings exist.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final String saved = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields SEQUENTIAL; a stored name that matches no ShuffleMode constant
            // makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        return result;
    }

    /**
     * Returns the saved <code>Playlist.RepeatMode</code>, or if there is none, the value of the activity's
     * current playlist, or if that has not been set, the current setting of the audio service. If neither has
     * been set, <code>Playlist.RepeatMode.OFF</code> is returned.
     * @return The current effective repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because getString falls back to OFF, the saved value is non-null whenever getPrefs
        // returns a preferences object, so the playlist and service fallbacks below run only if
        // getPrefs returns null.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result != null) {
            return result;
        }
        if (playlist != null) {
            result = playlist.repeatMode;
        } else if (audioService != null) {
            result = audioService.getRepeatMode();
        } else {
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Returns the saved <code>Playlist.ShuffleMode</code>, or if there is none, the value of the activity's
     * current playlist, or if that has not been set, the current setting of the audio service. If neither has
     * been set, <code>Playlist.ShuffleMode.SEQUENTIAL</code> is returned.
     * @return The current effective shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Likewise, the SEQUENTIAL default makes the saved value non-null whenever preferences
        // exist, so the later branches matter only if getPrefs returns null.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result != null) {
            return result;
        }
        if (playlist != null) {
            result = playlist.shuffleMode;
        } else if (audioService != null) {
            result = audioService.getShuffleMode();
        } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Scrolls to the row stored under listIndex in the activity-private preferences, or to row 0
     * when none is stored; nothing happens before layoutManager exists.
     */
    private void restoreScroll() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final int saved = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible, plus the
     * player state name and current index when a playlist exists. Runs in onPause and before a
     * refresh, so refreshList can return to the same row.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Looks the seek bar up if needed, then puts it and the elapsed-time label back to zero; the
     * receiver calls it when the player reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The gate for most control updates: true only when the service reference is set, the activity
     * has a playlist and isSamePlaylist matches it with the service's playlist.
     */
    private boolean isActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs an explicit grant from API 23 on; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * 0, which TelephonyManager defines as PHONE_TYPE_NONE.
     */
    private boolean isWifiOnly() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != 0);
    }

    /**
     * True only while the external storage state is MEDIA_MOUNTED, that is, mounted for reading
     * and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	/**
	 * Replaces the refresh item's icon with the spinner layout; without the menu item the request
	 * is deferred through startProgressPending.
	 */
	private void showRefreshProgress() {
        boolean deferred = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
            deferred = false;
        }
        startProgressPending = deferred;
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }
	
	/**
	 * Refreshes the player controls from the service. When this activity's playlist is active the
	 * seek bar is enabled and, once the service is prepared, gets the duration as its maximum, the
	 * position and total are shown, and the once-a-second updater is posted while playing.
	 * Otherwise everything returns to the no-track state, blinking stops and the rows are redrawn.
	 * The seek bar is looked up afresh and its listener replaced on every call.
	 */
	private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached yet or the shown
                    // text is null or the no_track message, so text set by a receiver, such as an
                    // error message, survives.
                    if (trackTitleView == null
                            || (statusText == null
                            || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTimeTotal(TimeFormat.format(total));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // progressUpdater reposts itself while playing, so one post starts the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the updater's own setProgress calls; the label
                        // follows the thumb even when the seek is not sent because the playlist is
                        // no longer active.
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // updatePlayPauseButtons checks isActivePlaylist again, so the buttons agree with
                // the branch taken here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
	/**
	 * The SAVE intent carries only the file name, so this activity's playlist is registered as the
	 * manager's current playlist before the service starts; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230445_0c5915954d_654c57356a_playlist.json");
        Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
	/**
	 * Does nothing until the time view has been found; otherwise it stops the timer and leaves the
	 * view visible, whichever phase the blink was in.
	 */
	private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; the two getter calls
	 * after playTrack discard their results.
	 */
	@Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share) and its item id carries the row, and onContextItemSelected decodes both.
     * Nothing is added for an invalid row; track info needs a non-null item, and the ringtone
     * entry also needs isWifiOnly to be true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            final AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isWifiOnly()) {
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }
	
	/**
	 * Returns the activity title string; onItemClick, onClick and several context actions also
	 * call it and ignore the result.
	 */
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579230445_0c5915954d_654c57356a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	/**
	 * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission: if
	 * access is now granted and a request is pending, the storage-permission step continues with
	 * the stored type and row; otherwise the pending values are cleared. Every result is still
	 * passed to super.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play hands the playlist to the service and starts
     * its play action at the playlist's current index, or 0 without a playlist; pause and stop
     * only send intents. Previous and next go to the service when this playlist is active, and
     * otherwise move the activity playlist's cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isActivePlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, so the saved preference decides which way
                // it flips.
                final Playlist.ShuffleMode state = getShuffleMode();
                if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances one step, OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF, each with its own toast.
                final Playlist.RepeatMode state = getRepeatMode();
                switch (state) {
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
     * The item id is the row and the group id the action; groups 1 to 4 and 6 come from
     * onCreateItemContextMenu, and the other groups are handled here too. A handled group returns
     * true even when its preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int row = item.getItemId();
        if (row == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a system sound needs WRITE_SETTINGS first: with it, requestStoragePermission
            // either starts the job or asks for storage access; without it, the settings screen is
            // requested and the flow resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, row);
                    } else {
                        requestWriteSettingsPermission(1, row);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, row);
                    } else {
                        requestWriteSettingsPermission(2, row);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, row);
                    } else {
                        requestWriteSettingsPermission(3, row);
                    }
                }
                break;

            // Shares nowPlayingText through ACTION_SEND as plain text, without a chooser; a
            // missing playlist or item shows a toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String about = AppInfo.getAppName(this, appInfoKey);
                                text = getString(R.string.listening_to, about);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(row);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;

            // Downloads a downloadable, non-live track and plays it once downloaded. The PLAY
            // intent for AudioService carries the row, playlist id, manager action prefix,
            // optional title and a PendingIntent that loads the playlist file, and is itself
            // wrapped in a PendingIntent. Each PendingIntent gets its own IdGenerator request
            // code, so an earlier PendingIntent for the same component and action, whose extras
            // may differ, is not reused. A bound cache service is called directly; otherwise a
            // DOWNLOAD intent with AUTOPLAY true is sent.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(row);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            PendingIntent pendingIntent;
                            final int reqCode = IdGenerator.next();
                            final Playlist mPlaylist = playlist;
                            final String where = audioItem.title;
                            final Intent updIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
                            updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", row);
                            updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                            if (mPlaylist != null) {
                                updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", mPlaylist.id);
                            }
                            updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.getActionPrefix());
                            if (where != null && !where.isEmpty()) {
                                updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", where);
                            }
                            final Intent loadIntent = Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.createLoadIntent(this, "Audioplayer_1579230445_0c5915954d_654c57356a_playlist.json");
                            final int pendingFlags = 0;
                            updIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, pendingFlags));
                            pendingIntent = PendingIntent.getService(this, reqCode, updIntent, pendingFlags);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row as a tap on it would.
            case 15:
                playTrack(row);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Downloads without autoplay, by a direct call when the cache service is bound or by a
            // DOWNLOAD intent with AUTOPLAY false otherwise; live streams and non-downloadable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(row);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
                playTrack(row);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // For the track the service is currently on, playback seeks back to 0 with a reset
            // retry count and the cache entry's size is set to 0 when the cache service is bound;
            // for any other row only the size is reset, and only with the cache service bound. The
            // rows are redrawn when either happened.
            case 18:
                boolean restartRequested = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setEntrySize(playlist.getItemUri(row), 0);
                            }
                            restartRequested = true;
                        } else if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getItemUri(row), 0);
                            restartRequested = true;
                        }
                    }
                }
                if (restartRequested) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the track's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(row);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service holds, so a menu opened on another row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean snapshotMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row);
                    if (snapshotMatches) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean snapshotMatches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row);
                    if (snapshotMatches) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, then obtains the
     * playlist. If the manager is not loading, an expandable playlist is loaded from its saved
     * file and a plain one is built from resources and shown at once. If the manager is already
     * loading, no new request is made and its broadcast is awaited, with the spinner shown while
     * it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The field is read before super.onCreate; on a fresh instance it is false, and the saved
        // state overrides it below.
        boolean doExpansion = showingTrackInfo;
        super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1579230445_0c5915954d_654c57356a_activity_title);
		
		// The music_controls stub is inflated with the controls layout; with NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button that exists is wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain the recycler view; a fixed size
        // tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is resolved once per instance, for the share fallback text.
        if (appInfoKey == -1) {
            appInfoKey = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // The keys here must match onSaveInstanceState, including LastBad7Html; a restored
        // trackInfoItem means a fetch was running and makes the playlist load below use an age
        // limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            doExpansion = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_types,
                    R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(doExpansion || gettingTrackInfo ? 0 : android.text.format.DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1579230445_0c5915954d_654c57356a/playlist_5";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_files,
                        R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_titles, R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_descriptions,
                        R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The directly built playlist gets the same fixed id expandPlaylist uses, the
                // effective modes and this class as owner, and is shown immediately.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On re-creation the expandable and refresh flags come from the saved state; only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_types,
                        R.array.Audioplayer_1579230445_0c5915954d_654c57356a_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            rotation = screen.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels a running
     * fetch and removes the dialog, so the next showDialog creates and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_PROGRESS:
                final ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is true, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass handles the delayed load, the content ad is loaded into contentAdLayout
     * again.
     */
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels a running metadata fetch and drops the service reference; the unbinding happens in
	 * onStop.
	 */
	@Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row first so the rebuilt list can return to it. Share uses the
     * service's now-playing text while it is prepared, adding the uri of a remote current item,
     * then falls back to the playlist's current item and finally to the app name. Repeat entries
     * act only with a playlist; shuffle entries leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                saveScroll();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            // The no_track placeholder is never shared as a title.
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    // The playlist path is taken only when the service is missing or not prepared,
                    // and only with a current index set.
                    if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    final String about = AppInfo.getAppName(this, appInfoKey);
                    text = getString(R.string.listening_to, about);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * Saves the scroll row and player state every time the activity leaves the foreground.
	 */
	@Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title, or track_has_no_title, and shows each of the artist,
     * album, year, stream and description sections only when its text is non-empty. For the
     * progress dialog, starts the fetch that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while showingTrackInfo is true, which showTrackInfo sets before
                // calling showDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll offset is restored by posting, so it runs after
                                // layout when the content has its height; it is restored only when
                                // a description is shown.
                                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Live streams fetch listener statistics with StreamInfoTask unless the uri already
            // failed, in which case the empty result is shown at once. Other items read file info
            // with AssetInfoTask or FileInfoTask. Success and soft failures open the info dialog,
            // while an illegal argument, an unsupported file or a 404 removes the progress dialog
            // and shows a toast.
            case DIALOG_TRACK_PROGRESS:
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final StreamInfoHandler listener = new StreamInfoHandler() {
                                @Override
                                public void onPostExecuteSuccede(final String result, final String html, final ListenerStats info) {
                                    Audioplayer_1579230445_0c5915954d_654c57356a.this.showTrackInfo(item, info);
                                }
                                @Override
                                public void onPostExecuteFailed(final String url, final String badHtml) {
                                    // The stream's address is remembered, so isNewHtml keeps its bad page from being fetched
                                    // again; the dialog still opens, with the empty result.
                                    lastBadHtml = item.uri;
                                    Audioplayer_1579230445_0c5915954d_654c57356a.this.showTrackInfo(item, ListenerStats.empty());
                                }
                                @Override
                                public void onJsoupError(final String url, final int errorCode) {
                                    Audioplayer_1579230445_0c5915954d_654c57356a.this.showTrackInfo(item, ListenerStats.empty());
                                }
                                @Override
                                public void onIllegalArgument(final String url) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                    Toast.makeText(Audioplayer_1579230445_0c5915954d_654c57356a.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                                }
                                @Override
                                public void onParserError() {
                                    Audioplayer_1579230445_0c5915954d_654c57356a.this.showTrackInfo(item, ListenerStats.empty());
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final LoadTaskListener listener = new LoadTaskListener() {
                            @Override
                            public void onSuccess(final String title, final String description) {
                                // The title and description read from the file are not used; the
                                // dialog shows the item's own title and description.
                                Audioplayer_1579230445_0c5915954d_654c57356a.this.showTrackInfo(item, ListenerStats.empty());
                            }
                            @Override
                            public void onNotSupported(final int fileType) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_PROGRESS);
                                Toast.makeText(Audioplayer_1579230445_0c5915954d_654c57356a.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void on404() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_PROGRESS);
                                Toast.makeText(Audioplayer_1579230445_0c5915954d_654c57356a.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset names get the playlist folder as prefix when it is
                                // non-empty, so folder audio and uri a.mp3 give audio/a.mp3.
                                String fullName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fullName = folder + "/" + fullName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fullName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the fetch is dropped and the progress dialog removed
                                // through the handler, without a toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through the handler,
                    // after showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }
	
	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes, which come from
	 * the saved preferences first.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                final MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                final MenuItem item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types that requestStoragePermission uses as request codes,
     * and a grant uses the stored row. The pending values are cleared afterwards in every case,
     * including a denial and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's status: EXPANDED starts a new expansion and
     * SAVED a load with a one-day limit, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	/**
	 * retainingConfig is set here and cleared again in onPause.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
	/**
	 * The keys match those read in onCreate. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
	
	/**
	 * Binds AudioService with its START action unless a bind is done or pending; BIND_AUTO_CREATE
	 * creates the service if needed. Registers the service, ringtone and playlist receivers, then
	 * draws the controls from whatever service reference is held, and onServiceConnected refreshes
	 * them when the connection arrives.
	 */
	@Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioConnecting) {
            audioConnecting = true;
            final Intent startIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

	
	/**
	 * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds the service,
	 * unregisters the receivers and drops cached views. hideRefreshProgress also clears
	 * startProgressPending, so a spinner requested earlier is not replayed when the menu is
	 * rebuilt.
	 */
	@Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager is
        // already saving (or expanding and then saving) it.
        if (playlistExpandable && !Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioConnecting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The dropped views are looked up again by the next updateControls or setter call.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
	
	/**
	 * A main color of -1 leaves the controls bar background unchanged; iconsColor goes to
	 * applyToolbarColor, where -1 again means derive the color from the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int mainColor, int iconsColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconsColor);
    }
	
	/**
	 * The empty override replaces the superclass hook, and super is not called.
	 */
	@Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main; onCreate looks up its views right after super.onCreate, so the layout
     * must be in place by then.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	/**
	 * Background pass that brings the cache service's entries in line with the files on disk and
	 * with the service's playback. It reads the activity's playlist and service fields from its
	 * worker thread, checks isCancelled before each item, and returns true when any entry changed
	 * so onPostExecute redraws the rows.
	 */
	final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {

        PlaylistSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean result = false;
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    final AudioCacheService service = cacheService;
                }
            } else {
                // The CachePrefs settings are read once per run.
                boolean allowSave = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the service's, isSnapshotItem is acted on below
                    // only together with current, so AudioItem.empty() never marks an item.
                    final AudioItem snapshotItem = current ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            boolean isSnapshotItem = AudioItem.areSame(item, snapshotItem);
                            if (cacheService.isKnown(item.uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(item.uri);
                                // A flagged entry whose file is gone, or whose saving is disabled,
                                // loses its cached flag; an unflagged DOWNLOADED entry gains the
                                // flag if its file exists and saving is allowed, and drops to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(allowSave && isCachedFile(item.uri))) {
                                        cacheService.setEntryFlag(item.uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowSave && isCachedFile(item.uri)) {
                                            cacheService.setEntryFlag(item.uri, true);
                                        } else {
                                            cacheService.setEntryState(item.uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; PLAYING or STREAMING entries that are not the service's
                                // current item are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!current || !isSnapshotItem) {
                                        cacheService.setEntryState(item.uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player; in any other player state it is left as is and
                            // result is not touched.
                            if (current && isSnapshotItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setEntryState(item.uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setEntryState(item.uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setEntryState(item.uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-flag pass runs.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (cacheService.isKnown(item.uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(item.uri);
                                if (cacheItem.cached) {
                                    if (!(allowSave && isCachedFile(item.uri))) {
                                        cacheService.setEntryFlag(item.uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowSave && isCachedFile(item.uri)) {
                                            cacheService.setEntryFlag(item.uri, true);
                                        } else {
                                            cacheService.setEntryState(item.uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground never returns null, so the unboxing cast always has a value; rows are
            // redrawn only for uncancelled runs that changed something.
            if (!isCancelled()) {
                if ((boolean) result) {
                    if (recyclerView != null) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Its onReceive body is empty, so any intent delivered to it is dropped.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	/**
	 * Broadcasts are ignored while this activity's playlist is not the service's. STATE_CHANGED
	 * maps the new state to buttons, blinking, title and progress, then redraws the rows;
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR
	 * shows its message in the title slot, while TRACK_CHANGED does nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isActivePlaylist()) {
                return;
            }
            if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action)) {

                final String stateName = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        // updateControls restarts the progress updater and may take the title from
                        // the service.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless the no_track message is already
                        // shown.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            } else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. Non-empty text that arrives while the
                // service is stopped is blanked unless no_track is showing, so a late Song text
                // after a stop gives an empty title.
                String now = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
                if (now != null && now.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    now = "";
                                }
                            }
                        }
                    }
                } else {
                    now = getString(R.string.no_track);
                }
                setTrackTitle(now);
            } else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
	
	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved modes over
	 * the loaded ones, hand it to the service through applyPlaylist and redraw; LOADED also saves
	 * it back and refreshes the controls, while EXPANDED hides the spinner. NOT_LOADED falls back
	 * to an expansion, and PLAYLIST_SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // current is computed before playlist is replaced, so it compares the service's
                // playlist with the old one; a service without a playlist counts as current.
                final boolean current = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode mode = getShuffleMode();
                final Playlist p = Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (current) {
                        // When current, the playlist is set on the service again, because
                        // applyPlaylist returns early for a playlist that isSamePlaylist rejects.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean current = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode mode = getShuffleMode();
                final Playlist p = Audioplayer_1579230445_0c5915954d_654c57356a_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (current) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230445_0c5915954d_654c57356a.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; a status name that is not a
                // PlaylistStatus constant makes valueOf throw.
                final String statusName = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
	
	/**
	 * Both actions are matched, but neither branch does anything with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
