/*
 * An audio player screen that lists a playlist in a RecyclerView and drives playback through
 * AudioService, using both its bound object and started-service intents. Downloads go through
 * AudioCacheService, either to its connection object or as intents when that object is absent. The
 * playlist is either built from resource arrays in onCreate or, when expandable, loaded or
 * expanded by the playlist manager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, onStop
 * undoes both, and onServiceConnected reconciles the activity's playlist with the one the service
 * already holds. Shuffle and repeat modes persist in SharedPreferences, and ringtone requests pass
 * through a settings-then-storage permission chain whose target waits in pendingType and
 * pendingTrack.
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

public class Audioplayer_1579230806_5db9831bf4_a25acee7e9 
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; in this class only isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Returned as the analytics type, and lowercased by analyticsEvent into "audio_event".
	 */
	private static final String ANALYTICS_EVENT = "Audio";

	/**
	 * Name of the SharedPreferences file that holds the saved shuffle and repeat modes; the list
	 * scroll position goes to getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev6716.app121229.AudioActivity";

	/**
	 * Id given to every Playlist built here, both from resources in onCreate and as the shell
	 * handed over in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audioplayer_1579230806_5db9831bf4_a25acee7e9/playlist_9";
	/**
	 * File name sent to the playlist manager for load, save and expand, and used for the reload
	 * intent in the cache-then-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1579230806_5db9831bf4_a25acee7e9_playlist.json";
	/**
	 * When the cache service connects, the default file becomes current first and this
	 * activity-specific file is merged into it.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1579230806_5db9831bf4_a25acee7e9_cache.dat";
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Preference keys whose values are enum name() strings, parsed back with valueOf by
	 * savedShuffleMode and savedRepeatMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private static final int DIALOG_AUDIO_INFO				= 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO		= 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int INTENT_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. The menu item id carries the row position, and onContextItemSelected
	 * switches on the group. The values 1 to 3 double as ringtone type codes and permission
	 * request codes in handleStoragePermission and onRequestPermissionsResult.
	 */
	static final int SET_RINGTONE_GROUP_ID = 1;
	static final int SET_NOTIFICATION_GROUP_ID = 2;
	static final int SET_ALARM_GROUP_ID = 3;
	static final int SHARE_ID = 4;
	static final int GROUP_ID = 6;
	static final int CACHE_PLAY_GROUP_ID = 11;
	static final int CACHE_DOWNLOAD_GROUP_ID = 12;
	static final int CACHE_CANCEL_GROUP_ID = 13;
	static final int PLAY_GROUP_ID = 14;
	static final int PLAY_ID = 15;
	static final int PAUSE_ID = 16;
	static final int STOP_ID = 17;
	static final int RESTART_ID = 18;
	static final int CACHE_DELETE_GROUP_ID = 19;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD7_HTML				= "LastBad7Html";
	private static final String STATUS_TEXT					= "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION			= "NeedRefreshAction";
	private static final String IS_PLAYLIST_EXPANDABLE		= "PlaylistIsExpandable";
	private static final String GET_TRACK_INFO_ITEM			= "GettingTrackInfo";

	private static final String CURRENT_TRACK_INFO_TRACK_TITLE			= "TrackInfoTitle";
	private static final String CURRENT_TRACK_INFO_TRACK_DESCRIPTION	= "TrackInfoDescription";
	private static final String CURRENT_TRACK_INFO_TRACK_ALBUM			= "TrackInfoAlbum";
	private static final String CURRENT_TRACK_INFO_TRACK_ARTIST			= "TrackInfoArtist";
	private static final String CURRENT_TRACK_INFO_TRACK_YEAR			= "TrackInfoYear";
	private static final String CURRENT_TRACK_INFO_SHOUTCAST_STATS		= "TrackInfoShoutcast";
	private static final String CURRENT_TRACK_INFO_SCROLL_Y				= "TrackInfoScrollY";
	private static final String CURRENT_TRACK_INFO_SHOWN				= "ShowingTrackInfo";

	/**
	 * Set from the cached swatch in onToolbarSwatchReady and used as the music controls'
	 * background.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; other code
	 * compares it with the no_track string before replacing the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy, so nearly every use
	 * checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Carries the local broadcasts. The three receivers are registered on it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Inflated each time onCreateDialog builds the info dialog, then filled in onPrepareDialog and
	 * read for its scroll offset in onSaveInstanceState.
	 */
	private View infoView;

	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved across recreation, restored by a
	 * posted scrollTo, and reset to 0 whenever new info is shown.
	 */
	int infoScrollY;

	/**
	 * Info dialog contents, written by fillTrackInfo or restored from the bundle. onPrepareDialog
	 * hides any section whose text is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info the waiting dialog is fetching. The context menu sets it before showDialog,
	 * it survives recreation through the bundle, and it is cleared once the info is shown or
	 * fails.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. Cancelling the waiting dialog or destroying the activity cancels it.
	 */
	LoadTask currentLoader;
	/**
	 * Read by isNewHtml. Declared volatile so that a write made on any thread is seen by the
	 * others.
	 */
	volatile String lastHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It decides saving in onStop and reloading in onRestart.
	 */
	private boolean expandable;
	/**
	 * When true and no autoPlayIndex is set, the service connection or refreshList starts track 0,
	 * and then the flag is cleared.
	 */
	private boolean pendingRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item that hosts the spinner action view. It stays null until the menu is
	 * created, or when the refresh item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu calls
	 * startProgress again when it is set.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingInfo;

	private Playlist playlist;
	private CacheServiceApi cacheObserver;

	/**
	 * Views looked up lazily with findViewById. onStop nulls titleView and seekBar, so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starts at -1. onCreate fills it from AppInfo.getAppNameResId, and the share fallbacks pass
	 * it to AppInfo.getAppName.
	 */
	int appColor = -1;

	/**
	 * Ringtone request that is waiting on a permission: the type code 1 to 3 and the playlist row.
	 * -1 means nothing is pending, and every outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Tints for the player controls. applyToolbarColor replaces these defaults; active tints
	 * buttons and modes that are on, inactive tints modes that are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true between connection and unbind. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates both adding the matching context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;

	/**
	 * Phase of the paused-time blink, flipped on each BlinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posting to it moves loader callbacks onto the thread that
	 * built the activity before they touch dialogs or toasts.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Row from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected or refreshList first sees both a playlist and the service consumes it
	 * once.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The checks below allow for a null result from serviceRef.get().
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;

			// The views are redrawn before the playlist reconciliation below, which can then start
			// playback.
			refreshNowPlaying();

			// Restores the blinking time label when the service is paused on this activity's
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service already has a list. When it has the same identity, the activity
				// adopts the service's object so that both share the current index and state. A
				// different list is left alone, so the service keeps playing it.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no list or an empty one, so it takes this activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play row wins over pendingRefresh, and both are cleared so that
				// playback starts only once.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// bindRequested stays set here, so onStart does not rebind until onStop has unbound.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			audioCache = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;

			// The order matters: the default cache file becomes current first, and then this
			// activity's cache file is merged into it.
			audioCache.changeCurrentFile(DEFAULT_CACHE_FILENAME);
			audioCache.mergeCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Toggles the elapsed-time label on and off while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing before the time label has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second. It reposts itself only while isPlaying is true, so the
	 * polling stops by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service reports none. The label then shows 0:00,
					// and the bar is handed -1, which ProgressBar clamps to its minimum.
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
						seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the event name "audio_event" from ANALYTICS_EVENT.
	 */
	private static String analyticsEvent()
	{
		return (ANALYTICS_EVENT.toLowerCase() + "_event");
	}

	/**
	 * Builds the share text for an item. Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". A remote item gets a space and its uri appended. With no
	 * title the uri is used alone, and a null item gives an empty argument to listening_to.
	 */
	private String buildListeningText(AudioItem item)
	{
		String info = "";

		if (item != null)
		{
			String track = item.title;
			if (track != null && track.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// The bracket part appears only when at least one of album, artist or year is
				// non-empty. Album, artist and year then appear in that fixed order, separated by
				// commas.
				if (haveAlbum || haveArtist || haveYear)
				{
					String details = track + " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveYear)
						details += year;
					track = details + ")";
				}

				if (item.isRemote())
					info = (track.length() > 0 ? track + " " : track) + item.uri;
				else
					info = track;
			}
			else
			{
				String link = item.uri;
				if (link != null && link.length() > 0)
					info = item.uri;
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Second step of setting a sound, reached when settings may already be written. Without the
	 * storage permission it either shows the rationale dialog or requests the permission directly,
	 * using the type code as the request code so that onRequestPermissionsResult can map it back.
	 * With the permission it sets the sound at once.
	 */
	private void handleStoragePermission(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()  {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the pendingType field, which was
								// set at the top of this method.
								ActivityCompat.requestPermissions(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Any answer except OK drops the pending request, so a later
								// permission result has no row to act on.
								pendingType = -1;
								pendingTrack = -1;
								break;
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					}
				);
			else
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
		else
		{
			// Maps the internal codes 1, 2 and 3 to the RingtoneManager types; other codes do
			// nothing, but the pending fields are still cleared.
			switch (ringtoneType)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is not older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.action.LOAD",
			null, this, Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Common end point of every info loader. It clears the loader state at once and posts the
	 * dialog work to the handler. That posted work removes the waiting dialog, fills the fields,
	 * resets the scroll offset and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats result)
	{
		currentLoader = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						fillTrackInfo(item, result);
						infoScrollY = 0;
						showingInfo = true;
						showDialog(DIALOG_AUDIO_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Fills the info fields from the item and the optional stream statistics.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats result)
	{
		String shoutcastInfo;

		// Compared by reference with ListenerStats.empty(). That instance and null both produce
		// only the title and no stream statistics.
		if (result != null && result != ListenerStats.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// Example: item title "Radio" and stream title "Live Set" give "Radio", two line
			// separators, then "Live Set"; an empty stream title leaves only "Radio".
			if (result.getStreamTitle().length() > 0)
				trackTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
			else
				trackTitle = item.title;

			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcastInfo =
				getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
						lineSeparator +
						getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
						lineSeparator +
						getString(R.string.metadata_peak_listeners, result.peakListeners) +
						lineSeparator +
						getString(R.string.metadata_max_listeners, result.maxListeners) +
						lineSeparator +
						getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackTitle = item.title;
			shoutcastInfo = "";
		}

		trackShoutcast = shoutcastInfo;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for every item shown through this path.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Tints the shuffle indicator for the given mode. SHUFFLE changes only the tint and keeps
	 * whatever drawable is set, while every other mode resets the drawable and uses the inactive
	 * tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates both the activity's playlist and the service's. The service's list is reshuffled
	 * only when hasSameOrder does not report it as the list already reshuffled above.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reorders the activity's list right away; switching to
			// SEQUENTIAL only changes the mode field here.
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		// Persisting the mode makes currentShuffleMode return it later, even after the app
		// restarts. commit writes synchronously.
		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the repeat indicator's drawable and tint. ONE_TRACK is the only mode that uses the
	 * repeat-one drawable, and OFF and unknown modes use the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, to the activity's playlist, to the indicator and to
	 * the preferences, and shows the message when it is non-empty. Callers from the options menu
	 * pass null, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIcon(newMode);

		SharedPreferences prefs = prefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows a yes/no permission rationale. One listener serves both buttons and tells them apart
	 * by `which`; back or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(
		String msg,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service's list is this activity's list.
		// In every other case the play button shows, and exactly one of the two is visible.
		boolean callForPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (callForPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (callForPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is connected, the path is non-empty, and the file at the
	 * cache's mapped path exists.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCache != null && path != null && path.length() > 0 && new File(audioCache.getCachedPath(path)).exists();
	}

	/**
	 * True for any non-null value that differs from lastHtml. While lastHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * First step of setting a sound when system settings may not be written. It records the
	 * pending request and offers the system write-settings screen for this package; the answer
	 * returns through onActivityResult, which continues with the storage step.
	 */
	private void handleSettingsPermission(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingTrack = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
						startActivityForResult(intent, INTENT_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrack = -1;
						break;
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			}
		);
	}

	// Hands the new playlist to the service, keeping the service's current track selected when it is the same list.
	private void setPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.sync();

				// When the service's list equals the activity's current one, the index transfer
				// below is skipped and only the player state is copied.
				if (!audioPlaylist.isEqualTo((Object)playlist))
				{
					// A new list with a different identity is never handed over, and the service
					// keeps its own list untouched.
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;

					// When the service's current index does not point at the item it is actually
					// playing, the playing item is looked up in the new list, first as an item and
					// then by its uri.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// in place.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			// This runs whenever the service has no list or the identity check above passes, and
			// the retry counter is reset with each hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the toolbar colours to the player controls. A swatch of -1 means the colour comes
	 * from the toolbar theme's foreground, and if that theme attribute is missing, activeColor
	 * keeps its previous value. The inactive colour is a dimmed colour from the theme, or equals
	 * the active one when there is no theme.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				activeColor = swatchColor;
			}
		}
		else
			activeColor = swatchColor;

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat get the inactive tint here. updateShuffleIcon and updateRepeatIcon
		// later apply the active tint for modes that are on.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid, and that the item is not a live stream. A ringtone also needs a device with a phone
	 * radio. The work itself goes to SetRingtoneService with the item, the playlist folder and the
	 * type, and each failed check shows its own toast.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String timeSpan)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeSpan);
	}

	/**
	 * Makes the row current in the activity's list and, when the adapter has an item there and the
	 * service is present, hands the list to the service with auto-play off and sends a play intent
	 * carrying TRACK_INDEX. If the service is missing, only the local index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);

			startService(intent);
			// Dropping the cached title view makes refreshNowPlaying treat the title as unset and
			// take the service's now-playing text.
			titleView = null;

			// If not yet bound, the same play intent is used to bind, and the views update when
			// onServiceConnected runs.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshNowPlaying();
		}
	}

	private void setCurrentTime(String timeSpan)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeSpan);
	}

	/**
	 * Returns the display name for a RingtoneManager type. Any other value throws
	 * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int result;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				result = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(result);
	}

	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager service. An
	 * empty playlist shell with this activity's id, modes and owner goes into the manager's static
	 * slot, and the EXPAND intent carries the resource ids and asks for a save afterwards. The
	 * spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_files);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_titles);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_descriptions);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_types);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startProgress();
	}

	/**
	 * Attaches the adapter on the first call and later only swaps its playlist, then scrolls to
	 * the saved row. It may then start playback once.
	 */
	private void refreshList()
	{
		if (recycler == null)
			return;

		if (recycler.getAdapter() == null)
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1579230806_5db9831bf4_a25acee7e9));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				// Example with autoPlayIndex 3: a stopped service plays row 3, and a service
				// paused on another list also plays row 3. A service playing, or paused on this
				// list, is left alone, but the index is still consumed.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !playing), because && binds tighter
				// than ||.
				if (audioService.isStopped() || audioService.isPaused() && !playing)
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (!pendingRefresh)
				return;
			else
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playing)
					playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	private SharedPreferences prefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. A missing key already yields OFF, so the playlist and service
	 * fallbacks apply only when prefs() gives null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode result = savedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode result = savedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
	 * constant name; setRepeatMode only stores name().
	 */
	private Playlist.RepeatMode savedRepeatMode()
	{
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same rule as savedRepeatMode, with SEQUENTIAL as the default when the key is missing.
	 */
	private Playlist.ShuffleMode savedShuffleMode()
	{
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the row saved by saveListPosition from the activity's own preferences, or row 0 if
	 * nothing is saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
	 * playlist's player state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Identity check between this activity's list and the service's list. It is false when either
	 * is missing, and much of the UI uses it to decide whether service state applies here.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write-settings permission, so this is true and the
		// settings dialog is skipped.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isCellularDevice()
	{
		// A missing TelephonyManager counts as cellular. Only a device reporting PHONE_TYPE_NONE
		// is treated as having no phone radio, which hides and refuses the ringtone option.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink()
	{
		if (blinkHandler != null)
			blinkHandler.start();
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the spinner in the refresh action when the menu item exists; otherwise it records the
	 * request for onCreateOptionsMenu to replay.
	 */
	private void startProgress()
	{
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
			pending = false;
		}
		else
			pending = true;
		progressPending = pending;
	}

	private void stopProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/**
	 * Redraws the player bar. The seek bar is looked up again each time because onStop drops it.
	 */
	private void refreshNowPlaying()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// This activity's list is playing in the service: the bar is enabled, and it gets the
			// duration, position and times once the track is prepared.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no cached title view, no status
					// text, or the no_track text. Otherwise text set by the now-playing broadcasts
					// is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String timeSpan;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeSpan = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeSpan = "0:00";
					}
					setCurrentTime(timeSpan);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					// Starts the once-a-second polling only while actually playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. A seek reaches the service only if its list is
						// still this one, but the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// No service or another list: the bar is disabled and reset, the title shows no_track,
			// blinking stops and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent is sent; the intent
	 * itself carries only the file name. The answer is a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.action.SAVE",
			null, this, Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	private void stopBlink()
	{
		// Stopping leaves the label visible, so it is never left hidden halfway through a blink.
		// Nothing happens before the label has been looked up.
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry is added only for a non-null item; a null item gets the
				// generic header instead.
				menu.add(GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also requires a device with a phone radio, matching the refusal
			// in setAsSound.
			if (ringtoneAllowed && isCellularDevice())
				menu.add(SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(SET_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(SET_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1579230806_5db9831bf4_a25acee7e9_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_EVENT;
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

	/**
	 * Whether the parent screen is reachable is decided by the shared helper with the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen the permission is checked again with
		// canWriteSettings, not from resultCode. When it is now granted and a request is pending,
		// the flow continues to the storage step; otherwise the request is dropped.
		if (requestCode == INTENT_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
					handleStoragePermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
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
	 * Handles the player bar buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this list to the service and starts the list's current index, or 0
				// without a playlist. Auto-play is not touched here, unlike in playTrack.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// they only move the local list's current index and redraw the rows, and nothing
				// starts playing.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode current = currentRepeatMode();
				switch (current)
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position set in onCreateItemContextMenu. -1, and any group not
		// listed below, goes to the superclass, while the listed groups return true.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case GROUP_ID:
				// Info is fetched by onPrepareDialog when the waiting dialog is shown, so
				// pendingItem has to be set before showDialog.
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(position);
					if (audio != null)
					{
						pendingItem = audio;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				break;

			case SET_RINGTONE_GROUP_ID:
				if (ringtoneAllowed)
				{
					// Each sound type takes the settings step first when settings cannot be
					// written yet. The type code 1, 2 or 3 travels through the whole permission
					// chain.
					if (canWriteSettings())
						handleStoragePermission(1, position);
					else
						handleSettingsPermission(1, position);
				}
				break;

			case SET_NOTIFICATION_GROUP_ID:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(2, position);
					else
						handleSettingsPermission(2, position);
				}
				break;

			case SET_ALARM_GROUP_ID:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(3, position);
					else
						handleSettingsPermission(3, position);
				}
				break;

			case SHARE_ID:
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audio = playlist.getItem(position);
						if (audio != null)
						{
							String listeningText = buildListeningText(audio);
							// Falls back to the app name when the built text is empty.
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case CACHE_PLAY_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(position);
					// Download-then-play works only for downloadable items that are not live
					// streams; other rows are ignored silently.
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
					{
						// PendingIntents whose intents differ only in extras resolve to the same
						// one unless their request codes differ. That is why each gets its own
						// code from IdGenerator.
						int playRequestCode = IdGenerator.next();

						// The play PendingIntent tells AudioService which playlist, row and title
						// to start. It also nests a second PendingIntent that reloads the playlist
						// file through the manager.
						Playlist requestPlaylist = playlist;
						String title = audio.title;

						Intent autoPlayIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
						if (requestPlaylist != null)
							autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", requestPlaylist.id);
						autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
						Intent loadIntent = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoPlayIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);
						if (playIntent != null)
						{
							// A connected cache takes the download directly. Otherwise a DOWNLOAD
							// intent carries the uri, the auto-play flag and the PendingIntent.
							if (audioCache != null)
								audioCache.startDownload(audio.uri, false, true, playIntent);
							else
							{
								Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audio.uri);
								cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}

							analyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CACHE_DOWNLOAD_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
					{
						// Plain download with no auto-play, sent directly to a connected cache or
						// as an intent.
						if (audioCache == null)
						{
							Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audio.uri);
							cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
							audioCache.download(audio.uri);
					}
				}
				break;

			case CACHE_CANCEL_GROUP_ID:
				// Cancelling needs the connected cache object; without it nothing happens.
				if (playlist != null && audioCache != null)
				{
					AudioItem audio = playlist.getItem(position);
					if (audio != null)
						audioCache.cancelDownload(audio.uri);
				}
				break;

			case PLAY_GROUP_ID:
			case PLAY_ID:
				playTrack(position);

				analyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case PAUSE_ID:
				// Pause and stop act only when the row is the current track of this list in the
				// service, so a menu opened on another row or list does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case STOP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Restarts the track by seeking to 0 and resets the row's cache entry size, keyed by
			// playlist.getItemUri. The list is redrawn only when one of these happened.
			case RESTART_ID:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCache != null)
							audioCache.setEntrySize(playlist.getItemUri(position), 0);
						changed = true;
					}
					else if (audioCache != null)
					{
						audioCache.setEntrySize(playlist.getItemUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case CACHE_DELETE_GROUP_ID:
				if (playlist != null)
				{
					AudioItem audio = playlist.getItem(position);
					if (audio != null)
					{
						// Deletion works without a connection, through a DELETE intent.
						if (audioCache == null)
						{
							Intent cacheIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", audio.uri);
							startService(cacheIntent);
						}
						else
							audioCache.deleteCache(audio.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the screen, restores saved state, and chooses how to obtain the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1579230806_5db9831bf4_a25acee7e9_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated music_controls layout keep its own view id, which
			// onToolbarSwatchReady looks up.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler is created here with a linear layout, and later code dereferences it
		// without a null check, so this must run before playTrack or any refresh.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appColor == -1)
			appColor = AppInfo.getAppNameResId(this);

		boolean savedHasTrackInfo = false;
		if (savedInstanceState != null)
		{
			// The info dialog state counts as present when it was showing or when an info request
			// was pending.
			showingInfo = savedInstanceState.getBoolean(CURRENT_TRACK_INFO_SHOWN);
			savedHasTrackInfo = showingInfo;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GET_TRACK_INFO_ITEM);
			if (pendingItem != null)
				savedHasTrackInfo = true;

			trackTitle = savedInstanceState.getString(CURRENT_TRACK_INFO_TRACK_TITLE);
			trackAlbum = savedInstanceState.getString(CURRENT_TRACK_INFO_TRACK_ALBUM);
			trackArtist = savedInstanceState.getString(CURRENT_TRACK_INFO_TRACK_ARTIST);
			trackYear = savedInstanceState.getString(CURRENT_TRACK_INFO_TRACK_YEAR);
			trackShoutcast = savedInstanceState.getString(CURRENT_TRACK_INFO_SHOUTCAST_STATS);
			trackDescription = savedInstanceState.getString(CURRENT_TRACK_INFO_TRACK_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(CURRENT_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the saved title back at once instead of waiting for the service.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			expandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh activity starts with no pending refresh; only the auto-play index from the
		// intent can start playback.
		pendingRefresh = false;

		// When the manager is idle, this activity decides whether to load the playlist or build it
		// from the resource arrays. When the manager is busy, its broadcast will deliver the
		// playlist later.
		if (!Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.isLoadingOrExpanding(this))
		{
			expandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_types, R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_files);
			if (expandable)
			{
				needRefresh = true;
				// The load normally accepts a saved file up to one day old (86400000 ms); with
				// restored info-dialog state it passes 0 instead.
				startPlaylistLoad(!showingInfo && !savedHasTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_KEY;
				builder = builder.fromResources(
					this,
					R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_files,
					R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_titles,
					R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_descriptions,
					R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_types
				);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = getClass().getName();

				// A resource-built playlist is ready at once, so the adapter is filled
				// immediately.
				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// After a restart with saved state the bundled flags are kept. On a fresh start both
			// are recomputed from the resource arrays.
			if (savedInstanceState == null)
				needRefresh = expandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_types, R.array.Audioplayer_1579230806_5db9831bf4_a25acee7e9_track_files);
			if (Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.isExpanding(this))
				startProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two managed dialogs; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_AUDIO_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()  {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Either OK or cancel marks the info dialog as closed, so it is not
							// saved as showing.
							showingInfo = false;
						}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingInfo = false;
							}
						})
					.create();
				break;

			case DIALOG_WAIT_FOR_TRACK_INFO:
			{
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);

				loadingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the waiting dialog cancels a running loader and removes
							// the dialog; when no loader exists nothing is cleaned up here.
							if (currentLoader != null)
							{
								currentLoader.cancel(true);
								currentLoader = null;
								pendingItem = null;
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							}
						}
					}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for a playlist that can be refreshed. A spinner requested
		// before the menu existed is started now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info loader. audioService is then nulled, so any later path that
		// checks it skips the service.
		if (currentLoader != null)
		{
			currentLoader.cancel(true);
			currentLoader = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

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
			// Refresh saves the scroll position first, so the re-expanded list can restore it
			// through refreshList.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				analyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Each repeat choice is handled only when a playlist exists; otherwise it falls
			// through to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.share:
				{
					String listeningText = "";
					// The service's now-playing text is preferred when a track is prepared, with
					// the uri appended for remote items. Otherwise the playlist's current item is
					// used, and the app name is the last fallback.
					if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							listeningText = getString(R.string.listening_to, title);
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isRemote())
						{
							if (listeningText.length() > 0)
								listeningText += " ";
							listeningText += current.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listeningText = buildListeningText(playlist.getCurrentItem());
					}

					if (listeningText.length() == 0)
						listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					startActivity(shareIntent);
					handled = true;
				}
				break;
			// Shuffle choices report false, so the superclass also sees the item after the mode
			// has been applied.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
		// Saving here keeps the scroll position for the next refreshList.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_AUDIO_INFO)
		{
			// Each section of the info dialog is shown with its heading and rule only when its
			// text is non-empty, and is hidden otherwise.
			if (showingInfo && infoView != null)
			{
				TextView infoTitleText = (TextView)infoView.findViewById(R.id.title_text);
				if (infoTitleText != null)
					infoTitleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				View artistLabelLine = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistLabelLine != null)
						artistLabelLine.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabelLine != null)
						artistLabelLine.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumLabelLine = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumLabelLine != null)
						albumLabelLine.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabelLine != null)
						albumLabelLine.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearLabelLine = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearLabelLine != null)
						yearLabelLine.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabelLine != null)
						yearLabelLine.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastLabelLine = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastLabelLine != null)
						shoutcastLabelLine.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabelLine != null)
						shoutcastLabelLine.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionLabelLine = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionLabelLine != null)
						descriptionLabelLine.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the dialog lays out its
							// new text.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionLabelLine != null)
						descriptionLabelLine.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
		{
			// Showing the waiting dialog starts the fetch for pendingItem: a live stream uses
			// StreamInfoTask, an asset uses AssetInfoTask and anything else uses FileInfoTask.
			// Every path ends in showTrackInfo or in removing the dialog with a toast.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose address equals lastHtml is not fetched again; its dialog
					// opens at once without stats.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoHandler trackInfoLoadListener = new StreamInfoHandler() {
							@Override
							public void onPostExecuteSuccede(String result, String html, ListenerStats stats)
							{
								showTrackInfo(item, stats);
							}
							@Override
							public void onPostExecuteFailed(String url, String badHtml)
							{
								// The stream's address is kept in lastHtml, so isNewHtml stops the
								// bad page from being fetched again. The dialog opens without stats.
								lastHtml = item.uri;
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
								// An illegal URL shows an error toast instead of the info dialog.
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
											Toast.makeText(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
										}
									});
							}
							@Override
							public void onParserError()
							{
								showTrackInfo(item, ListenerStats.empty());
							}
						};
						StreamInfoTask task = new StreamInfoTask(trackInfoLoadListener);
						currentLoader = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				pendingItem = item;
				LoadTaskListener trackInfoLoadListener = new LoadTaskListener() {
					// The info dialog shows the item's own title and description, as for a stream
					// without stats.
					@Override
					public void onSuccess(String title, String description)
					{
						showTrackInfo(item, null);
					}
					@Override
					public void onNotSupported(int fileType)
					{
						// Failures clear the loader state right away and post the dialog removal
						// and the toast to the handler.
						currentLoader = null;
						pendingItem = null;
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
									Toast.makeText(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
								}
							});
					}
					@Override
					public void on404()
					{
						currentLoader = null;
						pendingItem = null;
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
									Toast.makeText(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
								}
							});
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(trackInfoLoadListener);
					currentLoader = task;
					try
					{
						String link = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String assetName = (folder != null && !"".equals(folder) ? folder + "/" + link : link);
						// openFd throws IOException for an asset it cannot open, which leads to
						// the error toast below.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentLoader = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
										Toast.makeText(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(trackInfoLoadListener);
				currentLoader = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// No pending item, for example after it was already consumed, closes the dialog with
			// an error toast.
			if (handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							Toast.makeText(Audioplayer_1579230806_5db9831bf4_a25acee7e9.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu is prepared; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem shuffleSubitem = shuffleSubmenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleSubitem != null)
					shuffleSubitem.setChecked(true);
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
			if (repeatSubmenu != null)
			{
				int repeatItemId = R.id.repeat_mode_off;
				switch (currentRepeatMode())
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatSubitem = repeatSubmenu.findItem(repeatItemId);
				if (repeatSubitem != null)
					repeatSubitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types used in handleStoragePermission, and
		// pendingTrack still holds the row. A denial does nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after any result, including codes handled by the
		// superclass.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on return. If the manager reports EXPANDED the
		// list is expanded again; if SAVED, the file is loaded when under a day old; any other
		// status changes nothing.
		if (expandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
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
		// Marks a configuration-change restart; onPause clears the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so the fetch can resume after recreation.
		if (pendingItem != null)
			outState.putParcelable(GET_TRACK_INFO_ITEM, pendingItem);
		outState.putString(LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(CURRENT_TRACK_INFO_SHOWN, showingInfo);

		// The live scroll offset is read only while the dialog is showing; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingInfo && infoView != null)
		{
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				infoScrollY = scroller.getScrollY();
				outState.putInt(CURRENT_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(CURRENT_TRACK_INFO_TRACK_TITLE, trackTitle);
		outState.putString(CURRENT_TRACK_INFO_TRACK_ALBUM, trackAlbum);
		outState.putString(CURRENT_TRACK_INFO_TRACK_ARTIST, trackArtist);
		outState.putString(CURRENT_TRACK_INFO_TRACK_YEAR, trackYear);
		outState.putString(CURRENT_TRACK_INFO_SHOUTCAST_STATS, trackShoutcast);
		outState.putString(CURRENT_TRACK_INFO_TRACK_DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(IS_PLAYLIST_EXPANDABLE, expandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the audio service once, registers each receiver once, and redraws the player bar,
		// which shows the no-track state until a connection exists.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBound and bindRequested together stop a second bind while one is connected or
		// pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The bind uses the START action with player type 0, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent serviceIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter managerFilter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, managerFilter);
		}

		refreshNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (expandable && !Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are found again on the next use.
		titleView = null;
		seekBar = null;

		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int cached, int calculated)
	{
		// A cached value of -1 means there is no cached swatch, so the background stays unchanged.
		// The control colours always follow the calculated value, where -1 falls back to the
		// theme.
		if (cached != -1)
		{
			swatchColor = cached;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(calculated);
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
	 * Receives the two SetRingtoneService actions registered in onStart.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results to the screen.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist is replaced. It is true when the service has no
				// list or one with the same identity as the old list, and only then is the
				// service's list replaced below.
				boolean playing = (audioService != null &&
						(
							audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)
						));

				// The modes from preferences override those stored in the loaded file.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);
					refreshList();

					updateModeIcons();
					// The adopted list is saved back through the manager straight after loading.
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshNowPlaying();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded playlist, without saving. The spinner stops even
				// when the manager has no playlist to give.
				boolean playing = (audioService != null &&
						(
							audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist)
						));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist expandedPlaylist = Audioplayer_1579230806_5db9831bf4_a25acee7e9_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);
					refreshList();

					updateModeIcons();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopProgress();
			}
			else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230806_5db9831bf4_a25acee7e9.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes the screen, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies audio service broadcasts to the player bar, but only while the service plays this
	 * activity's list; broadcasts about other lists are dropped.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action))
			{
				String stateTag = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name, because valueOf rejects anything else.
				switch (AudioService.PlaybackState.valueOf(stateTag))
				{
					// Preparing shows the new title, the pause button and a zero position before
					// playback starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track blanks the title, unless the title is the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						refreshNowPlaying();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as position 0.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While the service is stopped and the title shows
				// something other than no_track, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message is ignored.
				String error = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the current playback state.
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist, cache and service
		 * through it.
		 */
		Audioplayer_1579230806_5db9831bf4_a25acee7e9 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean refreshNeeded = false;

			if (activity.playlist != null && activity.audioCache != null)
			{
				// The file check is tied to isCacheEnabled: when caching is off, every cached flag
				// is cleared and every DOWNLOADED entry is reset to NONE.
				boolean cleanupCache = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only when the service plays this list can a row count as current.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used so that no row
					// counts as current.
					AudioItem currentAudio = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audio = activity.playlist.getItem(i);
						if (audio != null)
						{
							String key = audio.uri;
							boolean isCurrentItem = AudioItem.areSame(audio, currentAudio);

							// Only entries the cache already knows are adjusted; unknown uris are
							// skipped apart from the current-item update below.
							if (activity.audioCache.isKnown(key))
							{
								CacheItem cacheItem = activity.audioCache.getCacheItem(key);
								if (cacheItem.cached)
								{
									// A row flagged as cached loses the flag when caching is off
									// or its file has gone.
									if (!(cleanupCache && activity.cachedFileExists(key)))
									{
										activity.audioCache.setEntryFlag(key, false);
										refreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED row without the flag gets it if the file
									// exists, or drops back to NONE.
									if (cleanupCache && activity.cachedFileExists(key))
										activity.audioCache.setEntryFlag(key, true);
									else
										activity.audioCache.setEntryState(key, CacheItem.CacheState.NONE);
									refreshNeeded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows are downloaded now when auto-download is on, but
								// only if they are downloadable and not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audio.isDownloadable() && !audio.type.isLiveStream())
										activity.audioCache.download(audio.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrentItem))
								{
									activity.audioCache.setEntryState(key, CacheItem.CacheState.STOPPED);
									refreshNeeded = true;
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and left unchanged in any other state.
							if (playing && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if (activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else
									continue;
								activity.audioCache.setEntryState(key, newState);
								refreshNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the cached flags and DOWNLOADED states are
					// reconciled; playback states are left as they are.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audio = activity.playlist.getItem(i);
						if (audio != null)
						{
							String key = audio.uri;
							if (activity.audioCache.isKnown(key))
							{
								CacheItem cacheItem = activity.audioCache.getCacheItem(key);
								if (cacheItem.cached)
								{
									if (cleanupCache && activity.cachedFileExists(key))
										continue;
									activity.audioCache.setEntryFlag(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cleanupCache && activity.cachedFileExists(key))
										activity.audioCache.setEntryFlag(key, true);
									else
										activity.audioCache.setEntryState(key, CacheItem.CacheState.NONE);
								}
								refreshNeeded = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.audioCache;
			}

			return refreshNeeded;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean refreshNeeded)
		{
			// The rows are redrawn only when the task finished uncancelled and changed at least
			// one entry.
			if (!isCancelled() && refreshNeeded && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
