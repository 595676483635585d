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

import com.ixlerel.dev6716.app121229.AudioService.PlaybackState;
import com.ixlerel.dev6716.app121229.CacheItem.CacheState;
import com.ixlerel.dev6716.app121229.Playlist.AdvanceReason;
import com.ixlerel.dev6716.app121229.Playlist.PlaylistExpander;
import com.ixlerel.dev6716.app121229.Playlist.PlaylistSource;
import com.ixlerel.dev6716.app121229.Playlist.RepeatMode;
import com.ixlerel.dev6716.app121229.Playlist.ShuffleMode;
import com.ixlerel.dev6716.app121229.PlaylistAdapter.ItemClickListener;
import com.ixlerel.dev6716.app121229.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu listener interfaces and View.OnClickListener
 * itself, so refreshAdapter passes this instance for the row callbacks and onCreate registers it
 * on the play, pause, previous, next, shuffle and repeat buttons.
 */
public class Audioplayer_1579230402_4ec618d018_e6a720c331 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ItemContextMenuListener {
	
	
    private static boolean initialized = true;
    
	/**
	 * Vibrant swatch color received in onToolbarSwatchReady; it becomes the background of the
	 * music control bar.
	 */
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing. It is
	 * compared with the no_track string to decide whether the service's now-playing text may
	 * replace it, and it is saved in the instance state.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods null-check
	 * it because it stays null until the asynchronous bind completes.
	 */
	private AudioService audioService;

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; the null check in onStart prevents a second registration of the same kind.
     */
    private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True from onServiceConnected until onStop unbinds or the connection reports a disconnect;
	 * playTrackAt and onStart read it, together with serviceBinding, before calling bindService.
	 */
	private boolean serviceBound;

	/**
	 * Set by audioCacheConnection on connect. While it is null, the download and delete menu
	 * actions fall back to starting the cache service with an intent carrying the same request.
	 */
	private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers register through it, so they only get broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads the description's scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info description. It is saved across recreation,
     * restored by a posted scrollTo when dialog 2 is prepared, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * Text for the rows of the track info dialog; a null or empty value hides that row's heading,
     * divider and text in onPrepareDialog. All of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Listener statistics text for live streams, built in showTrackInfo from ListenerStats; empty
     * for files and for streams whose page gave no statistics.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as a Parcelable, so a
     * recreated screen can resume the fetch in onPrepareDialog, and it is cleared once a result,
     * an error or a cancel arrives.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running info task, kept so the cancel handler of dialog 3 and onDestroy can cancel it.
     */
    LoadTask trackInfoTask;

    /**
     * Address of the last live stream whose info page failed; hasNewBadHtml compares against it.
     * Being volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be on screen; cleared by the dialog's OK and cancel
     * handlers. When restored as true, onCreate loads the playlist with max age 0 instead of one
     * day.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be the very object the audio service holds, because
     * onServiceConnected adopts the service's instance when isSamePlaylist matches, so changes to
     * its index or modes can reach playback.
     */
    private Playlist playlist;

    /**
     * Resource id of the app name, looked up once in onCreate; the share actions use the app name
     * when a track yields no description.
     */
    int fallbackNameId = -1;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a set-as-sound action waiting on a
     * permission dialog or the write-settings screen; -1 means nothing is pending. Every decline,
     * cancel and result path resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist position the pending set-as-sound action applies to; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so a new message replaces the current one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    
    /**
     * Tint for enabled controls, texts and indicators in their on state; applyThemeColors derives
     * it from the toolbar theme or from the swatch color.
     */
    private int activeTintColor = 0xDFFFFFFF;
    
    /**
     * Dimmed tint for the shuffle and repeat indicators in their off state; equals activeTintColor
     * when the toolbar theme attribute does not resolve.
     */
    private int inactiveTintColor = 0xDFFFFFFF;
    
    private boolean cacheBound = false;
    
    /**
     * Set when bindService is requested; onStart checks it so a bind already requested is not
     * requested again.
     */
    private boolean serviceBinding = false;

    /**
     * True when the resource arrays must be expanded by the playlist manager service instead of
     * being built directly. It enables the refresh action, saving the playlist in onStop and
     * reloading it in onRestart.
     */
    private boolean playlistIsExpandable;

    /**
     * When true, the first track starts once both the playlist and the service are available;
     * cleared after that attempt.
     */
    private boolean pendingAutoPlay;

    private boolean retainingInstance;

	/**
	 * Switches for context menu entries and the share action. onCreateItemContextMenu and
	 * onContextItemSelected both test them, so clearing one hides the entry and also ignores a
	 * selection of it.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	private boolean showShareMenuItem = true;
	
	/**
	 * Blink phase flipped by statusBlinker's runnable on each tick while playback is paused.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Constructed with the activity on the main thread, so runnables posted to it run there; the
	 * info task callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display when onCreate ran.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * refreshAdapter and onServiceConnected finds both playlist and service first consumes it and
	 * resets it to -1, so the track is started at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Looked up in onCreate and used afterwards without a null check; several methods call
	 * getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu; null before the menu is created and when
     * needRefreshAction removes the entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it then; saved across recreation.
     */
    private boolean progressSpinning;

    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Binding callback for the audio service. On connect it refreshes the controls, seeds an empty
     * service with this screen's playlist or adopts the service's copy of the same playlist, and
     * then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// The reference held by the binder can yield null, so audioService is checked again
			// below before use.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;
			
		      //
		      // update activity's views with current status.
		      //
			updateControls();
			if (audioService != null) {
		        // The time display blinks again only when the service is paused on this screen's
		        // own playlist.
		        if (isCurrentPlaylistPlaying()) {
					PlaybackState st = audioService.getState();
					if (st == PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
		        }
			    if (playlist != null && audioService != null) {
			        Playlist servicePlaylist = audioService.getPlaylist();
			        // A service without tracks receives this screen's playlist without starting
			        // playback; retryCount and auto-play are reset, as at every hand-off in this
			        // class.
			        if (servicePlaylist == null || servicePlaylist.size() == 0) {
			            audioService.setPlaylist(playlist);
			            audioService.retryCount = 0;
			            audioService.setAutoPlay(false);
			        } else {
			            // When both describe the same playlist, the screen switches to the
			            // service's instance so the current index and state it shows match
			            // playback, and the adapter is repointed at it too.
			            if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
			                audioService.retryCount = 0;
			                audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
			            }
			        }
                    // Auto-play is handled here when the service connects after the playlist
                    // exists; refreshAdapter covers the opposite order. Example: launched with
                    // AutoPlayTrack 2 and the playlist already built, the connect plays index 2
                    // and resets autoPlayTrack to -1, so refreshAdapter does not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
			    }
			}
			// The indicators are refreshed even without a service, from the stored preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
    
    /**
     * Binding callback for the cache service. On connect it switches the service to the shared
     * cache file and merges this screen's own cache file into it; the menu actions then call the
     * service directly.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audioplayer_1579230402_4ec618d018_e6a720c331_cache.dat");
		}
		
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The pending loader is dropped along with the connection.
			pendingLoader = null;
		}
    };
    
    private CacheServiceApi pendingLoader;
    
    /**
     * Ticks while playback is paused, showing and hiding the current time on alternate ticks.
     * stopStatusBlink stops it and leaves the time visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
    });
    
    private SeekBar seekBar;
    
    private TextView trackTitleView;
    
    private TextView currentTimeView;
    
    private TextView totalTimeView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * text. It stops rescheduling itself as soon as isPlaying is false; updateControls posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService != null) {
	    		if (seekBar != null) {
		    		int duration = audioService.getCurrentPosition();
		    		// -1 means the service has no position; the seek bar clamps -1 to its minimum
		    		// and the text shows 0:00.
		    		if (duration != -1) {
		    			seekBar.setProgress(duration);
		    			setCurrentTime(TimeFormat.format(duration));
		    		} else {
		    			seekBar.setProgress(duration);
		    			setCurrentTime("0:00");
		    		}
		    		if (audioService.isPlaying()) {
		    			// Schedules the next poll 1000 ms later only while the service reports
		    			// playing.
		    			seekBar.postDelayed(this, 1000);
		    		}
	    		}
    		}
    	}
    };
	
	/**
	 * Builds the "listening to" share text for a track. A titled track gets its album, artist and
	 * year in parentheses, joined by commas with absent ones skipped; a remote track then appends
	 * its address. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)". Without a title the address alone is used.
	 */
	private String describeItem(AudioItem track) {
		String desc = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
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
					title = details + ")";
				}
				// Remote tracks append their address after a space, so the recipient gets a link
				// to the stream.
				if (track.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + track.uri;
				}
				desc = title;
			} else {
				// An untitled track with an empty or null address leaves desc empty before
				// formatting.
				String source = track.uri;
				if (source != null && source.length() > 0) {
					desc = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

    /**
     * Sets a track as a sound once write-settings is already allowed. The request code 1, 2 or 3
     * picks the sound type and also serves as the storage permission request code, so
     * onRequestPermissionsResult can tell the three apart. The pending fields are stored first so
     * the rationale dialog and the permission result can find the track again.
     */
    private void startSetAsSound(int permissionRequest, int trackPosition) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackPosition;
        // Storage write permission is checked first; setAsRingtoneOrSound runs right away only
        // when it is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first; the permission is requested
                // when the user confirms.

                String msg = getString(R.string.file_save_permission_request);
                // The rationale dialog's OK button requests the permission with the stored request
                // code; Cancel, back or any other button clears the pending request.
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons of showConfirmDialog, so the
                                // button is told apart by which.
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1579230402_4ec618d018_e6a720c331.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Dismiss click
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);

            }
        } else {
            // permission has been granted already.
            switch (permissionRequest) {
                // Request code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any
                // other code sets nothing but still clears the pending state below.
                case 1:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // On this direct path the pending state is cleared here; the request paths clear it in
            // onRequestPermissionsResult or in the dialog handlers.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file; the outcome comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver.
	 * maxAgeMillis is passed through unchanged; callers pass one day (86,400,000 ms) or 0.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230402_4ec618d018_e6a720c331_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

    /**
     * Fills the track info fields from an item and its listener statistics and replaces the
     * progress dialog with dialog 2. The work is posted to the handler so it runs on the main
     * thread, while the task fields are cleared at once, so a cancel of dialog 3 arriving
     * afterwards finds no task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audioplayer_1579230402_4ec618d018_e6a720c331.this.removeDialog(3);
                    // ListenerStats.empty() is compared by identity, so only that shared instance
                    // means no statistics. Example: item title "Radio" with stream title "Live
                    // Set" gives "Radio", a blank line, then "Live Set"; an empty stream title
                    // leaves just "Radio".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = item.title;
                        trackInfoTitle = stats.getStreamTitle().length() > 0 ? (title + newline + newline + stats.getStreamTitle()) : title;
                        // A status of 0 selects the offline text and any other value the online
                        // text; current, unique, peak and maximum listeners and bitrate follow,
                        // one per line.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year, so those rows are hidden by
                    // onPrepareDialog.
                    trackInfoArtist= "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top rather than at a previously
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }
	
	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. getShuffleMode
	 * reads the stored value first, so the commit is what makes the choice stick across restarts.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reorders the list at once; going back to SEQUENTIAL only
				// changes the mode field here and does not restore the original order.
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// When both names refer to one instance, the shuffle above already reordered it and
			// hasSameOrder holds, so the list is not shuffled a second time.
			if (mode == ShuffleMode.SHUFFLE) {
				// shuffle the service playlist only if it is not the same as the ui playlist.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously and returns when the value has been stored.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
    
	/**
	 * SHUFFLE keeps the current icon and applies the active tint; SEQUENTIAL and any other mode
	 * reset the icon and use the dimmed tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
    	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		switch (mode) {
    		case SEQUENTIAL:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case SHUFFLE:
    			shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		default:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }
    
	/**
	 * Sets the repeat mode on the service through its setter and on this screen's playlist,
	 * updates the indicator, stores the mode under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
    
	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
	 * and differ only by tint: dimmed for OFF, active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		switch (mode) {
    		case OFF:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ALL_TRACKS:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		default:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }
	
	/**
	 * Shows an OK/Cancel dialog. The same click listener is attached to both buttons, and
	 * dismissing with back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/**
	 * Swaps the visibility of the play and pause buttons. A request to show the playing state is
	 * downgraded unless the service plays this screen's playlist, so playback started elsewhere
	 * leaves the play button visible here. Each button is looked up again only while its field is
	 * null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		
		// update the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// update the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True when the address differs from the last stream whose info page failed; a null address
     * counts as not new, so no fetch is started for it.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the address is empty, before any file system
     * check.
     */
    private boolean cachedFileExists(String location) {
        // The path comes from the cache service's mapping of the address, and the file system is
        // queried on every call.
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getCachedPath(location)).exists();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Explains and then opens the system screen where the user can let this app modify system
     * settings. The outcome returns through onActivityResult with request code 50, where
     * startSetAsSound resumes with the stored request and track.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry of this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Dismiss click
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks up the total-time view lazily and does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }
    
	/**
	 * Derives the active and dimmed tints and paints the play, pause, previous and next buttons,
	 * the title and time texts and the two indicators. A color of -1 means no swatch: the active
	 * tint then becomes the foreground color computed for the toolbar theme's main color, or keeps
	 * its previous value when the theme attribute does not resolve.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int tbr_custom = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbr_custom != 0) {
				int tbr_main = ThemeUtils.getThemeColor(this, tbr_custom);
				color = ThemeUtils.getForegroundColor(tbr_main);
				activeTintColor = color;
			}
		} else {
			activeTintColor = color;
		}
		
    	// The dimmed tint starts equal to the active tint and is recomputed from the toolbar theme
    	// only when that attribute resolves to a nonzero resource id.
    	inactiveTintColor = activeTintColor;
    	
		int tbr_custom = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbr_custom != 0) {
			int tbr_main = ThemeUtils.getThemeColor(this, tbr_custom);
			inactiveTintColor = ThemeUtils.getDimmedColor(tbr_main, activeTintColor);
		}
		
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeTintColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeTintColor);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Both indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator raise
		// them to the active tint for the enabled modes.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeTintColor);
		}
	}

    /**
     * Validates a track and hands it to SetRingtoneService. The checks run in order: storage
     * mounted, playlist present, index valid, not a live stream, and for ringtones a device with
     * telephony; each failure shows a long toast. type must be one of the three RingtoneManager
     * types, since getSoundTypeName throws for anything else while building the messages.
     */
    private void setAsRingtoneOrSound(int position, int type) {
  		if (isExternalStorageMounted()) {
  			if (playlist != null) {
					AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
  				if (item != null) {
  					if (item.type.isLiveStream()) {
  						Toast.makeText(this,
  							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
  							Toast.LENGTH_LONG)
  							.show();
  					} else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
  						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
  					} else {
  						// The item, the playlist's folder and the sound type travel as extras of
  						// the service intent.
  						Intent srsIntent = new Intent(this, SetRingtoneService.class);
 						srsIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
 						srsIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
 						srsIntent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", type);
  						startService(srsIntent);
  					}
  				} else {
  					Toast.makeText(this,
  						R.string.error_could_not_get_selected_item,
  						Toast.LENGTH_LONG)
  						.show();
  				}
  			} else {
  				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  			}
  		} else {
  			Toast.makeText(this,
  				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
  				Toast.LENGTH_LONG)
  				.show();
  		}
  	}
	
	/**
	 * Looks up the current-time view lazily; the reference is kept for statusBlinker and
	 * stopStatusBlink too.
	 */
	private void setCurrentTime(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
    }
	
	/**
	 * Makes position current in this screen's playlist, hands the playlist to the service and
	 * sends a play intent with that index. The item is taken from the adapter, so nothing is sent
	 * when the adapter is missing or returns null for the position. Clearing trackTitleView makes
	 * the next updateControls replace the title with the service's now-playing text.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", position);
				startService(playTrackIntent);
				trackTitleView = null;
				
		    	// If the service is not bound, the same play intent is used to bind;
		    	// onServiceConnected then runs updateControls.
		    	if (!serviceBound) {
		    		serviceBinding = true;
		    		bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		    	} else {
					updateControls();
		    	}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579230402_4ec618d018_e6a720c331_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    /**
     * Returns "audio_event": the type name lowercased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeNameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/**
	 * Records the text in statusText even when the view is missing, so the saved state and the
	 * no-track comparisons in updateControls and the receiver stay current.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}
	
	/**
	 * Asks the playlist manager service to rebuild the playlist from the files, titles,
	 * descriptions and types arrays and save it afterwards. The manager's static current playlist
	 * is first set to a playlist built from an expander carrying only this screen's id, modes and
	 * owner class. The finished list comes back as a PLAYLIST_EXPANDED broadcast, and the refresh
	 * spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate.
        expander.id = "Audioplayer_1579230402_4ec618d018_e6a720c331/playlist_4";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_files);
		expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_titles);
		expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_types);
		expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230402_4ec618d018_e6a720c331_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
        showRefreshAction();
	}

    /**
     * Creates the adapter on the first call or swaps in the current playlist, scrolls back to the
     * saved position, then handles pending auto-play. A requested track starts only when the
     * service is stopped, or paused on a different playlist, so an active or paused copy of this
     * playlist is left alone; the request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1579230402_4ec618d018_e6a720c331));
        } else {
            // get adapter from RecyclerView and refresh its list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service; if the service has not connected yet,
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean instancesAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !instancesAreEqual)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                return;
            } else {
                boolean instancesAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !instancesAreEqual)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position is kept
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Resolves the repeat mode from the stored preference, then the playlist, then the service,
	 * then OFF. loadRepeatModePref already defaults to OFF whenever the preferences object exists,
	 * so the later fallbacks apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the last fallback; the stored preference
	 * decides whenever getPrefs returns an object.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
	 * setRepeatMode writes it from mode.name().
	 */
	private RepeatMode loadRepeatModePref() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	/**
	 * Same parsing as loadRepeatModePref; setShuffleMode writes the PLAYLIST_MODE value from
	 * mode.name().
	 */
	private ShuffleMode loadShuffleModePref() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
    
    /**
     * Scrolls to the row index stored by saveListPosition, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. Runs in onPause and before a refresh, so
     * refreshAdapter can scroll back afterwards.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts; it does not check
     * whether audio is playing, so a paused or stopped service also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The runtime check exists from API 23 (M); earlier versions return true.
	 */
	private boolean canWriteSettings() {
    	boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWrite = Settings.System.canWrite(this);
    	}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as able; otherwise the phone type must not be
	 * PHONE_TYPE_NONE, which is the case on devices without a phone radio.
	 */
	private boolean canSetRingtone() {
        TelephonyManager tman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

    /**
     * Replaces the refresh item with a spinner view when the menu exists; otherwise records the
     * request in progressSpinning so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
            progressSpinning = false;
        } else {
            progressSpinning = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressSpinning = false;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Refreshes the control bar from the service. When there is no service or it plays another
	 * playlist, everything resets to no track and 0:00 and the list is redrawn. Otherwise the seek
	 * bar's maximum is the duration, position and times come from the service, and progressUpdater
	 * is posted while playing. The seek bar is looked up on every call because onStop drops it.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped or the title is empty
					// or the no-track text, so an error message set by the receiver survives later
					// refreshes.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means no position yet; both the bar and the text then
					// show zero.
					int curTimeMs = audioService.getCurrentPosition();
					if (curTimeMs != -1) {
						seekBar.setProgress(curTimeMs);
						setCurrentTime(TimeFormat.format(curTimeMs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTimeMs = audioService.getDuration();
					if (totalTimeMs != -1) {
						setTotalTime(TimeFormat.format(totalTimeMs));
					} else {
						setTotalTime("0:00");
					}
			
					if (audioService.isPlaying()) {
		    			// Starts the once-a-second polling whenever a refresh finds the service
		    			// playing.
		    			seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// The listener is installed on each refresh. Only user drags seek, and only while
				// the service plays this screen's playlist, but the time text follows the drag in
				// both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands this screen's playlist to the manager through its static setter, then asks the manager
	 * service to write it to the JSON file. The static is set before the service is started, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230402_4ec618d018_e6a720c331_playlist.json");
        Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
    
	/**
	 * Stops blinking and shows the time again, in case the last tick hid it. Nothing happens when
	 * the time view was never looked up.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a newly loaded playlist over to the audio service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list, the service keeps what it has.
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.sync();
				// The index lookup runs only when the service's list is not equal to the new one;
				// callers pass the playlist field itself, so playlist and newPlaylist are the same
				// object here. A service holding an unrelated playlist is left untouched by the
				// return below.
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// This trusts the service's index only while the item at that index is still
					// the item being played. Otherwise it searches the new list for that item,
					// first by item and then by source alone. Example: the service plays source
					// "a.mp3" at index 3, and the reload moved it to index 5; indexOf or
					// indexOfUri returns 5.
					int playingPosition = existingPlaylist.getCurrentIndex();
					if (playingPosition == -1 || !AudioItem.areSame(existingPlaylist.getItem(playingPosition), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playingPosition = newPlaylist.indexOf(item);
							if (playingPosition == -1) {
								playingPosition = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							playingPosition = -1;
						}
					}
					// If the item is not found, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(playingPosition)) {
						newPlaylist.setCurrentIndex(playingPosition);
					}
				}
				// The new list takes over the service's playback state before replacing the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, so a service without tracks receives
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Negative positions (no row) are ignored; otherwise the tapped row starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Adds the row's actions with group ids 6 (track info), 1 (ringtone), 2 (notification), 3
	 * (alarm) and 4 (share), each with the row position as its item id. An invalid position gets
	 * no entries at all; a null item gets a generic header and no info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// add menu items
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally requires a device with a phone radio.
			if (showRingtoneOption && canSetRingtone()) {
				menu.add(1, position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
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
	 * Request 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted and a request is pending,
	 * startSetAsSound continues it; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						startSetAsSound(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar's buttons. Play hands this screen's playlist to the service and
	 * plays its current index, or index 0 without a playlist. Previous and next go through the
	 * service only when it plays this playlist; otherwise they move the list's own selection and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);
					playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
					startService(playTrackIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause) {
                if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The share and sound cases test their show flags again, so a selection of a hidden entry does
	 * nothing. Every handled group returns true even when its guards skipped the action; unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context-menu item ids carry the track position and group ids carry the action, matching
		// how onCreateItemContextMenu adds them. Id -1 is left to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		int grpId = menuItem.getGroupId();
		switch (grpId) {
			case 4: {
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						// The position comes from the item id and is passed to getItem without a
						// validity check.
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String desc = describeItem(track);
							if (desc.length() == 0) {
								// Use app name instead
								String appName = AppInfo.getAppName(this, fallbackNameId);
								desc = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        gettingTrackInfoItem = item;
                        // Dialog 3 is the progress dialog; its onPrepareDialog step starts the
                        // info fetch for gettingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
			case 1: {
				if (showRingtoneOption) {
					// Write-settings permission comes first; without it the user is sent to the
					// system screen, and the action resumes in onActivityResult.
					if (canWriteSettings()) {
						startSetAsSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						startSetAsSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						startSetAsSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        				// Downloads the item and hands the cache service a PendingIntent for
        				// playing it: the play intent names the track index, playlist id, manager
        				// prefix, title and a pending load intent for the saved playlist file.
        				// Each PendingIntent gets its own request code from IdGenerator, since
        				// PendingIntents with equal intents and equal codes are shared by the
        				// system.
        				int requestCode = IdGenerator.next();
                        
                        Playlist useInService = playlist;
                        String playlistName = item.title;
						Intent playTrackIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", position);
						playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
						if (useInService != null) {
                            playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", useInService.id);
                        }
                        playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.getActionPrefix());
                        if (playlistName != null && !playlistName.isEmpty()) {
                            playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", playlistName);
                        }
                        Intent loadIntent = Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.buildLoadIntent(this, "Audioplayer_1579230402_4ec618d018_e6a720c331_playlist.json");
                        playTrackIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        
                        PendingIntent pIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
						if (pIntent != null) {
							// Without a bound cache service, a DOWNLOAD intent with the same
							// address, the autoplay flag and the PendingIntent is sent instead.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pIntent);
							} else {
			            		Intent startService = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            		startService.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);
			            		startService.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
			            		startService.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", pIntent);
			    				startService(startService);
							}
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Plain download without autoplay, through the bound service or a DOWNLOAD
						// intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
		            		Intent startService = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            		startService.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);
		            		startService.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
		    				startService(startService);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes the cached copy through the bound service or, without it,
						// through a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.uri);
						} else {
		            		Intent intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
		        // Groups 14 and 15 both start the row like a tap would.
		        playTrackAt(position);
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
		        break;
			}
			case 16: {
		        if (audioService != null && playlist != null) {
		            // Pause and stop act only when the row is the current track of the playlist
		            // the service holds.
		            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            if (playing) {
		        		audioService.retryCount = 0;
		    			audioService.setAutoPlay(false);
		            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		            }
		        }
		        break;
			}
			case 17: {
		        if (audioService != null && playlist != null) {
		            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            if (playing) {
		        		audioService.retryCount = 0;
		    			audioService.setAutoPlay(false);
		            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		            }
		        }
		        break;
			}
			case 18: {
		        if (audioService != null && playlist != null) {
		            // For the current row of the service's playlist this seeks to 0; with a cache
		            // service the entry size is also reset to 0. The list is redrawn whenever
		            // either happened.
		            boolean isPlayingOrTracklist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            if (isPlayingOrTracklist) {
		        		audioService.retryCount = 0;
		    			audioService.setAutoPlay(false);
		    			audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getItemUri(position), 0);
                        }
		            } else {
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getItemUri(position), 0);
                            isPlayingOrTracklist = true;
                        }
                    }
                    if (isPlayingOrTracklist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
		        }
		        break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the control bar, wires the buttons and the list, restores track info and refresh
	 * state, and starts obtaining the playlist. When the playlist manager is idle, an expandable
	 * playlist is loaded from its saved file and a fixed one is built directly from the resource
	 * arrays. When the manager is already loading or expanding, its broadcast delivers the result
	 * and only the refresh flags and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1579230402_4ec618d018_e6a720c331_activity_title);
			
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            // With NO_ID the inflated control bar keeps the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
        }
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	// The list's own size does not depend on its rows, so row changes skip a full relayout of
    	// the list.
    	recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item whose info was still loading also counts as pending, which makes the
            // playlist load below use max age 0.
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
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_types,
                R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // load if not already loading or expanding
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000 : 0;
                // Max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, unless track info is
                // showing or pending, in which case it is 0.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audioplayer_1579230402_4ec618d018_e6a720c331/playlist_4";
                expander = expander.fromResources(this,
                    R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_files,
                    R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_titles,
                    R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_descriptions,
                    R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so refreshAdapter can show it and handle auto-play at once.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // restored from the saved state above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_types,
                        R.array.Audioplayer_1579230402_4ec618d018_e6a720c331_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

    	// Volume keys control the stream volume
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The window service's default display gives the rotation recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 means no swatch yet; onToolbarSwatchReady repaints with the swatch color when it
		// arrives.
		applyThemeColors(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while track info loads; cancelling it
	 * cancels the task and removes the dialog so the next request builds a fresh one. Dialog 2
	 * shows the track info view, whose contents onPrepareDialog fills each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                        // When no task is stored, for example after showTrackInfo cleared it, the
                        // cancel does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear showingTrackInfo, so onPrepareDialog and
                            // a later onCreate no longer treat the info as on screen.
                            showingTrackInfo = false;
                        }
                    })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
					})
                    .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the share action as an icon or removes it, and keeps the refresh entry only when
     * needRefreshAction is set, showing a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info task and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
    	if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
    	}
        gettingTrackInfoItem = null;
    	audioService = null;
        super.onDestroy();  // Always call the superclass
    }

    /**
     * Returns true for entries it handles. Shuffle entries leave checked false and repeat entries
     * need a playlist, so in those cases the superclass also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean checked = false;
	    // Handle item selection
	    switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					checked = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					checked = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					checked = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				checked = true;
				break;
			case R.id.refresh: {
                // The list position is saved before expanding, so refreshAdapter scrolls back to
                // it once the new list arrives.
                saveListPosition();
	    		expandPlaylist();
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
				checked = true;
	    		break;
	    	}
	        case R.id.stop: {
	            if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	            checked = true;
	            break;
	        }
			// The share text prefers the prepared service's now-playing text, skipping the
			// no-track text, and appends the address of a remote current item. Otherwise the
			// playlist's current item is described, and when both yield nothing the app name is
			// used.
			case R.id.share: {
				String desc = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, trackName);
					}
					AudioItem adTrack = audioService.getCurrentItem();
					if (adTrack != null && adTrack.isRemote()) {
						if (desc.length() > 0) {
							desc = desc + " ";										
						}
						desc = desc + adTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					desc = describeItem(playlist.getCurrentItem());
				}

				if (desc.length() == 0) {
					// Use app name instead
					String appName = AppInfo.getAppName(this, fallbackNameId);
					desc = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(intent);
				checked = true;
				break;
			}
	    }
	    return checked || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on each pause, so a recreated or restarted screen reopens at the
     * same row.
     */
    @Override
    public void onPause() {
		super.onPause();
        saveListPosition();
		retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 each row (artist, album, year, stream
     * statistics, description) is shown with its heading and divider only when its text is
     * non-empty, and the title falls back to a no-title text. For dialog 3 it starts fetching info
     * for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so the new description text is laid out before
                            // scrolling to the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams fetch listener statistics from their address unless that address
                // failed last time; files read their tags from an asset or a file. Every outcome
                // ends either in dialog 2 through showTrackInfo or the listener, or in removing
                // dialog 3 with a toast.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
		                    gettingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoHandler() {
		                        public void onPostExecuteSuccede(String result, String html, ListenerStats stats) {
		                            showTrackInfo(item, stats);
		                        }
		                        public void onPostExecuteFailed(String url, String badHtml) {
		                            // The stream's address is kept in lastBadHtml, so hasNewBadHtml
		                            // does not fetch the bad page again.
		                            lastBadHtml = item.uri;
		                            showTrackInfo(item, ListenerStats.empty());
		                        }
		                        // Network and parser errors still open dialog 2, filled from the
		                        // item's own title and description.
		                        public void onJsoupError(String url, int errorCode) {
		                            showTrackInfo(item, ListenerStats.empty());
		                        }
		                        // An invalid address closes the progress dialog with a toast
		                        // instead of opening the info dialog.
		                        public void onIllegalArgument(String url) {
		                            removeDialog(3);
		                            showToast(getString(R.string.unable_to_fetch_stream_info));
		                        }
		                        public void onParserError() {
		                            showTrackInfo(item, ListenerStats.empty());
		                        }
		                    });
		                    trackInfoTask = task;
		                    task.execute(new String[]{item.uri});
                        } else {
                            // A stream whose page failed before goes straight to the info dialog
                            // without another fetch.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
		                gettingTrackInfoItem = item;
		                LoadTaskListener listener = new LoadTaskListener() {
		                    // Posted through the handler so the dialog changes run on the main
		                    // thread.
		                    public void onSuccess(final String title, final String description) {
		                        if (handler != null) {
		                            handler.post(new Runnable() {
		                                public void run() {
		                                    Audioplayer_1579230402_4ec618d018_e6a720c331.this.removeDialog(3);
		                                    showingTrackInfo = true;
		                                    Audioplayer_1579230402_4ec618d018_e6a720c331.this.trackInfoTitle = title;
		                                    trackInfoAlbum = "";
		                                    trackInfoArtist = "";
		                                    trackInfoYear = "";
		                                    trackInfoShoutcast = "";
		                                    trackInfoDescription = item.description;
		                                    // The file's artist, album and year are added after the
		                                    // item's description, separated by a blank line.
		                                    if (description.length() > 0) {
		                                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		                                            trackInfoDescription = trackInfoDescription + "\n\n" + description;
		                                        } else {
		                                            trackInfoDescription = description;
		                                        }
		                                    }
		                                    trackInfoScrollY = 0;
		                                    showDialog(2);
                                            // Clearing these ends the fetch, so a later state save
                                            // no longer stores the item as pending.
                                            gettingTrackInfoItem = null;
                                            trackInfoTask = null;
		                                }
		                            });
		                        }
		                    }
		                    // Unsupported and missing files end the fetch with a toast, without an
		                    // info dialog.
		                    public void onNotSupported(int fileType) {
		                        trackInfoTask = null;
		                        gettingTrackInfoItem = null;
		                        removeDialog(3);
		                        showToast(getString(R.string.file_not_supported));
		                    }
		                    public void on404() {
		                        trackInfoTask = null;
		                        gettingTrackInfoItem = null;
		                        removeDialog(3);
		                        showToast(getString(R.string.file_not_found));
		                    }
		                };
                    	// Asset files are opened relative to the playlist's folder. Example:
                    	// folder "music" and address "a.mp3" open "music/a.mp3"; a null or empty
                    	// folder opens "a.mp3".
                    	if (item.isAsset()) {
		                    AssetInfoTask task = new AssetInfoTask(listener);
			                trackInfoTask = task;
		                    try {
		                    	String fileName = item.uri;
		                    	String folderName = playlist != null ? playlist.folder : null;
		                    	if (folderName != null && !"".equals(folderName)) {
		                    		fileName = folderName + "/" + fileName;
		                    	}
					            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
		                    } catch (IOException e) {
		                        e.printStackTrace();
		                        trackInfoTask = null;
		                        gettingTrackInfoItem = null;
			                    if (handler != null) {
		        	                handler.post(new Runnable() {
		            	                public void run() {
		                	                showTrackInfo(item, ListenerStats.empty());
		                    	        }
		                        	});
			                    }
		                    }
                    	} else {
		                    FileInfoTask task = new FileInfoTask(listener);
			                trackInfoTask = task;
			        		task.execute(new String[]{item.uri});
                    	}
                    }
                } else {
                    // With no item recorded, the progress dialog is closed with a toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.unable_to_get_selected_track_info));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
     * prepared; an unmatched repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu sb = item.getSubMenu();
    		if (sb != null) {
    			MenuItem subItem = null;
    			ShuffleMode shuffleMode = getShuffleMode();
    			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
    				subItem = sb.findItem(R.id.shuffle_mode_off);
    			} else {
    				subItem = sb.findItem(R.id.shuffle_mode_on);
    			}
    			if (subItem != null) {
    				subItem.setChecked(true);
    			}
    		}
    	}
    	
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu sb = item.getSubMenu();
    		if (sb != null) {
    			MenuItem subItem = null;
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
    			case OFF:
    				subItem = sb.findItem(R.id.repeat_mode_off);
    				break;
    			case ONE_TRACK:
    				subItem = sb.findItem(R.id.repeat_mode_single);
    				break;
    			case ALL_TRACKS:
    				subItem = sb.findItem(R.id.repeat_mode_all);
    				break;
    			default:
    				subItem = sb.findItem(R.id.repeat_mode_off);
    				break;
    			}
    			if (subItem != null) {
    				subItem.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 come from startSetAsSound; a grant performs the pending action on
     * pendingTrackIndex, and a denial does nothing. The pending state is cleared for every code,
     * including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * When the screen returns from stopped, an expandable playlist is refreshed by the manager's
	 * stored status: EXPANDED expands again from resources and SAVED reloads the saved file with a
	 * one-day max age; any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    /**
     * Saves track info state, refresh flags and status text under the keys onCreate reads. The
     * description's scroll offset is captured only while the info dialog shows; otherwise no
     * offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds to the audio service and registers the three local receivers, each guarded so it
	 * happens once per start; onStop undoes all of it. updateControls runs last so the bar shows
	 * the current state even before the bind completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
		
		//
		// Bind to AudioService
		//
		if (!serviceBound) {
			if (!serviceBinding) {
	    		serviceBinding = true;
	    		// The START intent is used only to bind here; BIND_AUTO_CREATE creates the service
	    		// if it is not running.
	    		Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null, this, AudioService.class);
        		intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
	    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    	}
		}
		
        //
        // Register AudioService receiver
        //
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        //
        // Register SetRingtoneService receiver
        //
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        //
        // Register PlaylistManager receiver
        //
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        //
        // Update activity's views with current status
        //
        updateControls();
	}
	
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters everything onStart set up, and drops view references so
     * updateControls and setTrackTitle look them up again.
     */
    @Override
    public void onStop() {
    	super.onStop();

        if (playlistIsExpandable && !Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	//
    	// Unbind AudioService
    	//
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
    	
    	//
    	// Release view references
    	//
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
    }

    /**
     * A vibrant color of -1 leaves the control bar's background unchanged, while applyThemeColors
     * still repaints with the swatch color, falling back to the toolbar theme when that is -1 too.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns the audio service's local broadcasts into control updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds this screen's playlist, so playback
		 * of another playlist never changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			//
	        // Only listen if current playlist is being played
	        //
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button early and resets the position to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    // Stopped blanks the title unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    break;
                // Paused shows the play button and starts blinking the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                    break;
                default:
                	break;
                }
                // The rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action)) {
	            // The seek bar is updated only while it is held; onStop drops it, and
	            // updateControls looks it up again.
	            if (seekBar != null) {
	                int duration = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(duration);
	                setCurrentTime(TimeFormat.format(duration));
	            }
			} else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = getString(R.string.no_track);
	        	} else {
                    // While the service is stopped, a non-empty now-playing text is replaced by an
                    // empty title, unless the title currently shows the no-track text.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
	            setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an absent message keeps the old title.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
    	
    }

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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist, apply the stored modes, sync it into the service and redraw; NOT_LOADED
     * falls back to expanding from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one this screen showed, so the new list is handed to the
                // service after syncing.
                boolean instancesAreEqual = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes replace the loaded list's modes, matching what
                    // getShuffleMode and getRepeatMode return.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the stored modes applied, is written back to the file
                    // right away.
                    savePlaylist();
                    if (instancesAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            PlaybackState st = audioService.getState();
                            if (st == PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean instancesAreEqual = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1579230402_4ec618d018_e6a720c331_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (instancesAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't do anything here.
            } else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230402_4ec618d018_e6a720c331.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING is acted on; valueOf throws on a status text that names
                    // no PlaylistStatus.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    	
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * playback state. It reads the screen's fields through its activity field and returns whether
     * any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

    	Audioplayer_1579230402_4ec618d018_e6a720c331 activity;

    	@Override
    	protected final Object doInBackground(Object... params) {
    		boolean hasChanged = false;
            Playlist useList = activity.playlist;
    		
    		//
    	    // Synchronize the cache service's entries with the playlist
    		//
    		if (useList != null && activity.audioCacheService != null) {
    			// With the first setting on, an entry counts as cached only while its file exists;
    			// with it off, every cached flag is cleared and every DOWNLOADED entry goes back
    			// to NONE.
    			boolean outOfSpaceEnabled = CachePrefs.isCacheEnabled();
    			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
    			if (activity.audioService != null) {
	    			boolean instancesAreEqual = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// current track, so areSame matches no row.
					AudioItem curTrack = instancesAreEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    			int count = activity.playlist.size();
	    			// isCancelled is checked on each step, so a cancel from onStop ends the loop
	    			// at the next item.
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null) {
		    				String source = item.uri;
		    				boolean isCurTrack = AudioItem.areSame(item, curTrack);
	
	    					if (activity.audioCacheService.isKnown(source)) {
	
			    				CacheItem cItem = activity.audioCacheService.getCacheItem(source);
	
			    				if (cItem.cached) {
			    					if (!(outOfSpaceEnabled && activity.cachedFileExists(source))) {
			    						activity.audioCacheService.setEntryFlag(source, false);
			    						hasChanged = true;
			    					}
			    				} else if (cItem.state == CacheState.DOWNLOADED) {
			    					if (outOfSpaceEnabled && activity.cachedFileExists(source)) {
			    						activity.audioCacheService.setEntryFlag(source, true);
			    					} else {
			    						activity.audioCacheService.setEntryState(source, CacheState.NONE);
			    					}
		    						hasChanged = true;
			    				}
			    				
		    					CacheState state = cItem.state;
			    				// Queued entries start downloading when auto-download is on and
			    				// the item is a downloadable file, not a live stream. PLAYING or
			    				// STREAMING entries that are not the current track of this
			    				// playlist become STOPPED.
			    				if (autoDownload && state == CacheState.QUEUED) {
				    				if (item.isDownloadable() && !item.type.isLiveStream()) {
	            		            	// Start cache
	            				    	activity.audioCacheService.download(item.uri);
				    				}
			    				} else if ((state == CacheState.PLAYING ||
					    				state == CacheState.STREAMING) && (!instancesAreEqual || !isCurTrack)) {
				    				activity.audioCacheService.setEntryState(source, CacheState.STOPPED);
			    					hasChanged = true;
			    				}
	    					}
	    					// The current track's entry mirrors the service: STREAMING or PLAYING
	    					// while playing, PAUSED while paused, unchanged otherwise.
	    					if (instancesAreEqual && isCurTrack) {
	    						// Set cache state for current track
    							if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
    		    						activity.audioCacheService.setEntryState(source, CacheState.STREAMING);
    								} else {
    		    						activity.audioCacheService.setEntryState(source, CacheState.PLAYING);
    								}
		    						hasChanged = true;
    							} else if (activity.audioService.isPaused()) {
    	    						activity.audioCacheService.setEntryState(source, CacheState.PAUSED);
		    						hasChanged = true;
    							}
		    				}
	    				}
	    			}
    			} else {
	    			// Without the audio service only cached flags and DOWNLOADED states are
	    			// reconciled; continue skips entries that already agree, so hasChanged is set
	    			// only after an update.
	    			int count = activity.playlist.size();
	    			for (int i = 0; i < count && !isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item != null) {
		    				String source = item.uri;
	
	    					if (activity.audioCacheService.isKnown(source)) {
	
			    				CacheItem cItem = activity.audioCacheService.getCacheItem(source);
	
			    				if (cItem.cached) {
			    					if (outOfSpaceEnabled && activity.cachedFileExists(source)) {
			    						continue;
			    					}
			    					activity.audioCacheService.setEntryFlag(source, false);
			    				} else {
			    					if (cItem.state != CacheState.DOWNLOADED) {
			    						continue;
			    					}
			    					if (outOfSpaceEnabled && activity.cachedFileExists(source)) {
			    						activity.audioCacheService.setEntryFlag(source, true);
			    					} else {
			    						activity.audioCacheService.setEntryState(source, CacheState.NONE);
			    					}
			    				}
		    					hasChanged = true;
	    					}
	    				}
	    			}
    			}
    		} else if (activity.playlist != null) {
	            AudioCacheService service = activity.audioCacheService;
    		}
    		
    		return hasChanged;
    	}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// Redraw track list
			boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}
		}

		@Override
		protected final void onCancelled() {
		}
    }

}
