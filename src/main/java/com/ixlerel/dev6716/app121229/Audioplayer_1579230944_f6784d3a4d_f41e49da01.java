package com.ixlerel.dev6716.app121229;

import android.Manifest;
import android.annotation.TargetApi;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control-bar button and also the item click and
 * context menu listener of PlaylistAdapter; refreshPlaylistView passes it three times to the
 * adapter's constructor.
 */
public class Audioplayer_1579230944_f6784d3a4d_f41e49da01 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Get the class names array resource.
     *
     * @return An array of activity class names as string.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Check whether this activity is used for viewing a detail item.
     *
     * @return True if it's a detail activity, false otherwise.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Check whether another activity can be reached from this one.
     *
     * @return True if another activity is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Check whether this activity shall use a toolbar.
     *
     * @return True if it uses a toolbar, false if not.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The activity type for the analytics event.
     *
     * @return The activity type as string.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The activity title for the analytics event.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1579230944_f6784d3a4d_f41e49da01_activity_title);
    }

    /**
     * The layout must contain R.id.recycler, because onCreate calls methods on that view without a
     * null check; the other controls are looked up and null-checked where they are used.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" target can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * actions pass it to AppInfo.getAppName to build the fallback text.
     */
    int accentThemeId = -1;
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
     * It is compared with the no_track string to decide whether the service's now-playing text may
     * overwrite it, and it is kept in the saved instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still refer
     * to the service while serviceBound is false; every user of it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used both to register and to unregister the three receivers; onStart
     * and onStop must use the same instance so the pairs match.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info text; onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. When it is non-null in the saved state,
     * onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The AsyncTask fetching the pending info; it is cancelled from the progress dialog's cancel
     * listener and in onDestroy, and cleared once results are shown.
     */
    LoadTask pendingTask;
    /**
     * Holds the uri of a stream whose info page failed to parse. Because hasNewBadHtml returns
     * false for that uri, opening its info again skips the network fetch and shows the plain
     * title. It is volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between building the playlist from resources in onCreate and going through
     * PlaylistManager. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * torn down for recreation, and set back to false in every onPause.
     */
    private boolean configChanging;
    /**
     * Ringtone request waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. Together with pendingTrackIndex it carries the request across the rationale dialog,
     * the write-settings screen (request code 50) and the runtime permission callback.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise the item is removed. It is
     * true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item, or null before the menu exists or when refresh is hidden;
     * expandRefreshAction and collapseRefreshAction swap its spinner view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested while no menu item existed, so onCreateOptionsMenu
     * can show it later. It survives rotation through the saved state.
     */
    private boolean progressRunning;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * either by refreshPlaylistView or by onServiceConnected, whichever runs first with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean pendingPlaylistRefresh;
    /**
     * The activity's current list. After onServiceConnected finds the service playing the same
     * list, this field points at the service's own Playlist object, so both sides change one
     * instance.
     */
    private Playlist playlist;
    private CacheServiceApi cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles change its text instead
     * of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colour, replaced by applyThemeColors, which onCreate calls before any control is
     * shown.
     */
    private int textColor = -536870913;
    private int iconTint = -536870913;
    boolean showingTrackInfo;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blink; titleBlinker flips it on each run.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
     * and the dialog-removal paths use it to move UI work there from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. Example: with
     * lastBadHtml "u", the input "u" gives false and "v" gives true; null always gives false.
     */
    private boolean hasNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text from an item's title, artist, album and year; an untitled item falls
     * back to its uri. The result is always the listening_to string formatted with that text, even
     * when the text is empty.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String what = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty, and the parts are joined with ", " in that order. Example: title
                // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    what = title + " (";

                    if (hasArtist)
                    {
                        what += artist;

                        if (hasAlbum)
                        {
                            what += ", " + album;
                        }

                        if (hasYear)
                        {
                            what += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        what += album;

                        if (hasYear)
                        {
                            what += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        what += year;
                    }

                    what += ")";
                }
                else
                {
                    what = title;
                }

                // For remote items the uri is appended after a space, so the shared text carries a
                // playable link; local items add nothing.
                if (audioItem.isRemote()) {
                    what += (what.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
            else
            {
                // No title: the uri stands as the whole text. With neither title nor uri, the text
                // stays empty.
                String fileName = audioItem.uri;

                if (fileName != null && fileName.length() > 0)
                {
                    what = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, what);
    }

    /**
     * Carries out a ringtone request once storage access is settled. The type (1 ringtone, 2
     * notification, 3 alarm) is also used as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the sound kind. When the permission is
     * already held, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermissionAndSet(int type, int position)
    {
        // Stored before anything else because the dialog listener and the permission callback run
        // later and read these fields, not the arguments.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean explainReason = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The system reports that an explanation should be shown, typically after an earlier
            // denial, so a confirm dialog comes first; its OK button then issues the real request.
            if (explainReason)
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored type, which matches the switch cases
                            // in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audioplayer_1579230944_f6784d3a4d_f41e49da01.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the request goes straight to the system; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // A type outside 1..3 sets nothing, but the pending fields below are still cleared.
            switch (type)
            {
            case 1:
                setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to expandPlaylist.
     * onCreate passes 0 while track info is pending or shown; otherwise onCreate and onRestart
     * pass one day, 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.class);

        // The same file name is used by savePlaylist, by expandPlaylist's save after expanding,
        // and by the load intent built for play-after-download, so all of them read and write one
        // file.
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230944_f6784d3a4d_f41e49da01_playlist.json");
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Final step of the track-info flow, called from the task callbacks in onPrepareDialog. The
     * pending fields are cleared right away on the calling thread, while the dialog work is posted
     * to the main-thread handler, where progress dialog 3 is removed, the info fields are filled
     * and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem pendingItem, final ListenerStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // display the formatted track info
                    removeDialog(3); // getting track info

                    // Null stats (the local-file path) and the ListenerStats.empty() instance,
                    // compared by reference, both mean there are no listener figures, so only the
                    // item's title is shown.
                    if (stats == null || stats == ListenerStats.empty())
                    {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // we have listener info to display too
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title is placed after a blank line. Example: item
                        // "Radio" and stream title "Live set" give "Radio", an empty line, then
                        // "Live set", using the system line separator.
                        String streamInfo = stats.getStreamTitle().length() > 0  ?
                            pendingItem.title + lineSep + lineSep + stats.getStreamTitle() :
                            pendingItem.title;

                        // listener stats
                        String listenerInfo = getString(stats.status != 0  ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSep +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                            lineSep +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            lineSep +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            lineSep +
                            getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoTitle = streamInfo;
                        trackInfoShoutcast = listenerInfo;
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those rows; only
                    // title, listener info and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog returns without
                    // filling the view while showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers back and outside touches, so every way out of
     * the dialog reaches one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows pause only when the service reports playing and the service holds this activity's
     * playlist; in every other case play is shown. The buttons are looked up lazily because
     * onCreate may run before the controls stub is inflated.
     */
    private void updatePlayPauseButtons(boolean serviceIsPlaying)
    {
        boolean playlistIsPlaying = false;

        if (serviceIsPlaying)
        {
            // isPlaylistPlaying compares playlists only, so it is checked here only after the
            // caller has confirmed that the service is playing.
            playlistIsPlaying = isPlaylistPlaying();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playlistIsPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playlistIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state and later comparisons see
     * the new text even when the title view cannot be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Starts playback of one row. The playlist cursor moves first; then, if both the adapter's
     * item and the service exist, the service gets this playlist with retries reset and auto-play
     * off, and receives a play intent carrying the index. When the service is missing only the
     * cursor moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist, so an index the adapter cannot
        // resolve stops the play request.
        AudioItem audioItem = adapter == null ? null : (AudioItem)adapter.getItem(index);

        if (audioItem != null && audioService != null)
        {
            // The service receives this playlist before the play intent is sent, so the
            // TRACK_INDEX extra refers to this list's order.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", index);

            startService(intent);

            // refresh UI, since any info from previous play could still be present
            titleView = null;

            // When not bound yet, the play intent itself is used to bind; onServiceConnected then
            // refreshes the UI. serviceBinding stops onStart from binding a second time meanwhile.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream; a failure at any step shows a toast and sends
     * nothing. On success SetRingtoneService receives the item, the playlist folder and the
     * ringtone type.
     */
    private void setRingtoneForTrack(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            Playlist playlist = this.playlist;

            if (playlist != null)
            {
                // An invalid index, such as -1 from cleared pending state, gives a null item and
                // the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone needs a telephony radio; notification and alarm
                    // sounds pass this check even on devices without one.
                    if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder travels with the item so the service can locate the file
                    // the uri names.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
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
        }
        else
        {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colours the control bar. textColor -1 asks for the foreground colour derived from the
     * toolbar theme; when that theme attribute does not resolve, the previous textColor stays.
     * iconTint, used for inactive shuffle and repeat indicators, is a dimmed blend of the theme
     * colour and the text colour, or equals the text colour when no theme attribute exists.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttrId != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarThemeAttrId));

                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        iconTint = this.textColor;

        // Looked up a second time because the branch above may not have run; the dimmed tint is
        // needed in both cases.
        int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttrId != 0)
        {
            iconTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarThemeAttrId), this.textColor);
        }

        // SRC_IN keeps each drawable's shape and alpha and replaces its colours with the filter
        // colour, so every icon takes the text colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the dimmed tint; updateShuffleIcon and updateRepeatIcon
        // switch an active mode to the full text colour.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * SHUFFLE shows the icon in full text colour and keeps the current drawable; every other mode,
     * including unexpected ones, resets the drawable and dims it with iconTint.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the icon
     * and stores the mode's enum name under PLAYLIST_MODE, where loadShuffleModePref reads it
     * back. The toast appears only for a non-empty message; the options menu passes null, the
     * indicator button passes a message.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            // Choosing SHUFFLE reorders the list at once; choosing SEQUENTIAL only changes the
            // mode field here.
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist != null) {
                    playlist.shuffle();
                }
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when hasSameOrder reports that it differs
                // from the activity's list, so a list already in the activity's order keeps that
                // order.
                boolean equal = playlist != null && audioServicePlaylist.hasSameOrder(playlist);

                if (!equal) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save preference
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored as the enum's name; loadShuffleModePref turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows a dimmed repeat icon, ONE_TRACK the repeat-one icon in text colour, ALL_TRACKS the
     * repeat icon in text colour; any other value is treated like OFF.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the icon and
     * stores the enum name under REPEAT_MODE. As with shuffle, the toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save preference
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Used for ringtone requests when the app may not change system settings. After confirmation
     * it opens the system screen for this package with request code 50, and onActivityResult
     * resumes the same request through requestStoragePermissionAndSet. The pending fields are set
     * first because they are the only record of the request across that screen.
     */
    private void requestWriteSettingsAndSet(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            // Only reached when canWriteSettings returned false, which happens only from API 23
            // on, where this settings action exists.
            @TargetApi(Build.VERSION_CODES.M)
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.ixlerel.dev6716.app121229"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The single Toast instance gets the new text and is shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * A named private file separate from getPreferences(MODE_PRIVATE), which holds the list scroll
     * position and playback snapshot; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPlayerPrefs()
    {
        // private preferences file for the player
        return getSharedPreferences("com.ixlerel.dev6716.app121229.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref returns OFF, not null, whenever the preferences object exists, so the
     * stored choice (or OFF) decides; the playlist and service branches run only if getPlayerPrefs
     * returns null. getShuffleMode below follows the same rule with SEQUENTIAL.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadRepeatModePref();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = loadShuffleModePref();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * An absent key yields OFF. A stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatModePref()
    {
        RepeatMode result = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            result = RepeatMode.valueOf(value);
        }

        return result;
    }

    private ShuffleMode loadShuffleModePref()
    {
        ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(value);
        }

        return result;
    }

    /**
     * Reads listIndex from the activity's own preferences file, defaulting to 0, and scrolls the
     * list there; called after each adapter attach or swap.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index; nothing is written while the layout manager is absent.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, for example with an empty list, is stored
            // as 0 so restoreScrollPosition never scrolls to -1.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // also store the player state and current track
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

    /**
     * True when the service exists and holds the same playlist by isSamePlaylist; it does not
     * check whether audio is actually playing, which callers test separately.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no special permission is needed, so true is returned; from API 23 the system
     * is asked each time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    private boolean canSetRingtone()
    {
        TelephonyManager man = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as capable; only a device that reports
        // PHONE_TYPE_NONE, such as one without a phone radio, gets false.
        return man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; a read-only mount or an absent card gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the spinner is shown at once and the flag cleared; without it,
     * progressRunning is set so onCreateOptionsMenu shows the spinner once the menu exists.
     */
    private void expandRefreshAction()
    {
        if (refreshItem != null)
        {
            progressRunning = false;
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Clears the spinner if the menu item exists and always clears the deferred flag, so a menu
     * created later shows no spinner.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressRunning = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up each time because
     * onStop clears the field. When the service holds this playlist, the bar is enabled, filled
     * and given a seek listener; otherwise every control is reset to the no-track state and the
     * list is redrawn without a playing row.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is taken only when no title is shown yet, the
                    // title is the no_track placeholder, or titleView was cleared (by playTrack or
                    // onStop); otherwise the current title stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;

                    // -1 means the position is unknown and is shown as 0:00; any other value is
                    // formatted with TimeFormat, as the duration is below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progressUpdater loop, which posts itself again
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek. The seek is sent only while the service still holds this
                // playlist, but the time label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reached when the service is absent or playing another list; the blink is stopped
                // too, since it may have left the time label hidden.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // mark no playing track in ui
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The adapter is redrawn so no row stays marked as playing.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230944_f6784d3a4d_f41e49da01_playlist.json");

        // hand the playlist to the manager for saving
        Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.setCurrentPlaylist(playlist);

        // The playlist object is handed to the manager through its static setter rather than
        // through the intent, so it must be set before the service is started; the reply is a
        // PLAYLIST_SAVED broadcast.
        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible, because the blinker may have stopped
     * while the label was hidden. Nothing happens while the label view has not been found.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();

            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Hands the reloaded playlist to the audio service, keeping the service's current track.
     *
     * @param newPlaylist The reloaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list, nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.sync() is called before the lists are compared.
                Playlist.sync();

                // When the service's list equals the activity's present list, no index search is
                // needed; only the player state and the new list are passed on.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated list keeps it: the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // start with the service's current index
                    int searchIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is used only when its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the service plays item X at its index
                    // 3, but its list is out of step; if X sits at 5 in the new list, indexOf
                    // returns 5.
                    if (searchIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(searchIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            searchIndex = newPlaylist.indexOf(item);

                            if (searchIndex == -1)
                            {
                                // Falling back to the uri finds the track when the reloaded item
                                // is a different object with the same address.
                                searchIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            searchIndex = -1;
                        }
                    }

                    // A search that found nothing (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(searchIndex))
                    {
                        newPlaylist.setCurrentIndex(searchIndex);
                    }
                }

                // the new playlist takes the service's state
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up with the new list and a fresh retry count, except when
            // the unrelated-list return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets up the control bar, the list and the playlist. The playlist is built synchronously from
     * resources, or requested from PlaylistManager and delivered later by PlaylistManagerReceiver.
     * The service is not bound yet, so auto-play is left to onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set up broadcast manager to communicate with service
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audioplayer_1579230944_f6784d3a4d_f41e49da01_activity_title);

        // set up buttons
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The controls are inflated from a stub; a layout without the stub simply has no control
        // bar, and every later lookup of those buttons is null-checked.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout instead of
            // overwriting it.
            stub.setInflatedId(View.NO_ID);

            final View controlsView = stub.inflate();

            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control-bar buttons share this activity's onClick, which switches on the view
        // id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // No null check: the layout from setContentView must provide this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the recyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved; after a resolution the value is kept.
        if (accentThemeId == -1)
        {
            accentThemeId = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfo = false;

        // Restores the track-info dialog fields, the title and the refresh flags after recreation;
        // the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // keep track info stuff (in case of screen rotation)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key string must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means an info fetch was under way; this only chooses the
            // playlist load age below.
            needTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so a spinner requested before rotation reappears when the new menu is
            // created.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto play the track index set in the intent extra
        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so the play-first-track refresh path is off unless something
        // sets it later.
        pendingPlaylistRefresh = false;

        // When the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist.
        if (!Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.isLoading(this))
        {
            // The decision comes from the track types and files arrays; an expandable list always
            // gets the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_types, R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A pending or shown track-info dialog forces max age 0; otherwise a saved file up
                // to a day old may be used.
                boolean maxAgeElapsed = needTrackInfo || showingTrackInfo;

                loadPlaylist(maxAgeElapsed ? 0 : (24 * 60 * 60 * 1000)); // 24 hours
            }
            else
            {
                // Non-expandable lists are built at once from the four resource arrays, with the
                // stored shuffle and repeat modes and this class as owner, then attached to the
                // list. The service is not bound yet on a first create, so refreshPlaylistView
                // skips auto-play here.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audioplayer_1579230944_f6784d3a4d_f41e49da01/playlist_12";

                PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_files,
                        R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_titles,
                        R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_descriptions,
                        R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_types);
                // The id set above, the AUTOMATIC source and the owner class name are the same
                // values expandPlaylist gives its expander.
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh create the flags are computed; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_types, R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already under way gets the spinner now; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it.
            if (Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Volume adjustments affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded here and loaded again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The default display's rotation is recorded for later use.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service and registers the three local receivers, then refreshes the control
     * bar. On a first start the service is not connected yet, so this refresh shows the no-track
     * state and onServiceConnected refreshes again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is in flight; onStop resets both flags
        // after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev6716.app121229.audio.action.START", null,
                this, AudioService.class);

            // The same PLAYER_TYPE value 0 is sent with every play request in this activity.
            intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so each registration has exactly one matching unregistration.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixlerel.dev6716.app121229.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's five results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // refresh UI with play/pause button and seek bar/time state
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state an expandable list is refreshed from the manager's recorded
     * status: EXPANDED runs the expansion again, SAVED reloads the file with a one-day max age,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Ad state is reset before the playlist refresh.
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long oneDayMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDayMillis);
            }
        }
    }

    /**
     * Inflates the options menu, forces share into the toolbar with its icon when sharing is
     * visible, and keeps refresh only for expandable lists. A spinner requested earlier through
     * progressRunning is applied now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Brings in a spinner requested before the menu existed, such as one restored after
            // rotation.
            if (progressRunning)
            {
                expandRefreshAction();
            }
        }
        else
        {
            // Cleared so the spinner methods do nothing while refresh is hidden.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playback snapshot are saved each time the activity leaves the
        // foreground, so restoreScrollPosition sees the latest row.
        saveScrollPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is being recreated, so the flag marks a configuration change
        // until the next onPause clears it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save misc. activity instance states before rotation.
     *
     * @param savedInstanceState Bundle to save states to.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Kept only while an info fetch is pending; onCreate treats its presence as a reason to
        // load with max age 0.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise nothing
        // is stored and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        // Keys here must match the reads in onCreate exactly.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds the service, unregisters all receivers and clears view references so they are looked
     * up again after restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling with interrupt allows the task loop's isCancelled checks to end early;
        // onPostExecute then skips the refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; audioService itself stays set
        // until onDestroy.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // set stuff to null that can change
        titleView = null;
        // Cleared so progressUpdater stops posting itself after the activity stops, and
        // refreshPlaybackUi looks the bar up again.
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled before super.onDestroy so its callbacks do not open dialogs
        // after destruction.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu.
     *
     * @return Return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check current shuffle and repeat modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu items from the stored modes: only SEQUENTIAL checks shuffle-off, any
        // other shuffle mode checks shuffle-on.
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                ShuffleMode mode = getShuffleMode();

                menuItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int menuItemId;
                RepeatMode mode = getRepeatMode();

                // ALL_TRACKS and ONE_TRACK have their own items; OFF and any other value check
                // repeat-off.
                switch (mode)
                {
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }

                menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Cases that set processed return true; the others fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
        // The share text comes from the service when it has prepared a track, otherwise from the
        // playlist's current item via buildTrackText, and finally falls back to the app's name.
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();

                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                // Remote items add their uri after a space, as in buildTrackText.
                if (audioItem != null && audioItem.isRemote())
                {
                    text += (text.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildTrackText(playlist.getCurrentItem());
            }

            // Applies only when nothing above produced text, for example with no prepared track
            // and no current index.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentThemeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            processed = true;
            break;
        // Sends the service's stop action when a service exists; the item counts as handled either
        // way.
        case R.id.stop:
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                startService(intent);
            }

            processed = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        // Repeat items act only when a playlist exists; without one processed stays false and the
        // superclass receives the item.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        // Refresh saves the scroll position first, so the expanded list can return to the same
        // row, then starts an expansion that shows the spinner.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds a track's context menu. The group id carries the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 info) and the item id carries the track index; onContextItemSelected
     * decodes both. Invalid indexes or no playlist give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i)
    {
        if (playlist != null)
        {
            final int trackIndex = i;

            if (playlist.isValidIndex(trackIndex))
            {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    // The info entry is added only when the item exists, since the info flow needs
                    // the item.
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device with a phone radio, matching the check in
                // setRingtoneForTrack.
                if (ringtoneAllowed && canSetRingtone())
                {
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param menuItem The context menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Every context item's id is its track index; the group id chooses the action. Handled
        // groups return true; unknown groups and id -1 go to the superclass.
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1)
        {
            Intent intent = null;

            switch (menuItem.getGroupId())
            {
                // When the action is disabled the item is consumed without effect. Otherwise, on
                // API 23 and above without permission to write settings, the settings screen comes
                // first and storage permission follows; with that permission the storage check
                // runs at once.
                case 1:
                    if (!ringtoneAllowed)
                    {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                    break;
                case 2:
                    if (!notificationAllowed) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                    break;
                case 3:
                    if (!alarmAllowed) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                    break;
                // Shares the clicked track's text through a plain-text send chooser; no playlist
                // or no item gives an error toast instead.
                case 4:
                {
                    if (!shareAllowed) {
                        return true;
                    }
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String text = buildTrackText(item);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentThemeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }

                    break;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
                // fetch, which ends in showTrackInfo and dialog 2.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            pendingTrackItem = item;
                            showDialog(3); // getting track info
                        }
                    }

                    break;
                }
                // Play after download: builds a PendingIntent that starts AudioService playing
                // this track, and hands it to the cache service to fire once the download
                // finishes. Live streams and items that are not downloadable are ignored.
                case 11: // play download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // set up the service to start when the download is finished
                            int id = IdGenerator.next();
                            Playlist list = playlist;
                            String title = item.title;
                            // The play intent carries the track index, playlist id, the manager's
                            // action prefix and the title, so the service can start this track
                            // even if the activity has gone.
                            Intent playIntent = new Intent("com.ixlerel.dev6716.app121229.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_ID", list.id);
                            }

                            // The action prefix of this activity's PlaylistManager goes along with
                            // the play request.
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.TITLE", title);
                            }

                            // create a load intent in case a current list must be loaded from disk
                            Intent loadIntent = Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.createLoadIntent(this, "Audioplayer_1579230944_f6784d3a4d_f41e49da01_playlist.json");

                            // The load intent is wrapped as a PendingIntent so the service can
                            // reload the saved playlist file before playing.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Each PendingIntent gets a fresh IdGenerator request code. With flags
                            // 0, a PendingIntent with the same request code and an equal intent
                            // (extras are not compared) would be reused with its old extras, so
                            // unique codes keep each download's track index and title apart.
                            PendingIntent pi = PendingIntent.getService(this, id, playIntent, 0);

                            if (pi != null) {
                                // start downloading directly if the cache service is bound, otherwise through an intent
                                if (audioCacheService != null) {
                                    // A bound cache service gets the request directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the same
                                    // PendingIntent is sent to AudioCacheService.
                                    audioCacheService.startDownload(item.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", pi);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with AUTOPLAY false, directly through the bound cache service or
                // through an intent when it is not bound.
                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }

                    break;
                // Cancel is only possible through the bound cache service; without it nothing
                // happens.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                // Groups 14 and 15 both play the clicked track.
                case 14: // play
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the clicked row is the current track of the list
                // the service is playing; a click on any other row does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);

                        if (sameTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);

                        if (sameTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // Reset: for the service's current track, seeks to 0 and zeroes the cached entry
                // size; for any other track, only zeroes the size, and only when the cache service
                // is bound. The list is redrawn only when something changed.
                case 18: // reset
                    if (audioService != null && playlist != null)
                    {
                        boolean didSomething = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);

                        if (sameTrack)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // Seeking to 0 restarts the current track in place without a new play
                            // intent.
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setEntrySize(playlist.getItemUri(trackIndex), 0);
                            }

                            didSomething = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setEntrySize(playlist.getItemUri(trackIndex), 0);
                            didSomething = true;
                        }

                        if (didSomething)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or through a
                // DELETE intent.
                case 19: // delete download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group ends here and reports the item as consumed.
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives colours picked for the toolbar. A toolbarColor of -1 leaves the control bar
     * background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        final LinearLayout linearLayout;

        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // A textColor of -1 is passed on, where applyThemeColors derives a colour from the toolbar
        // theme instead.
        applyThemeColors(textColor);
    }

    /**
     * Called when a click occurs on a view.
     *
     * @param view The view that was clicked.
     */
    public void onClick(View view)
    {
        // Dispatches control-bar clicks by view id; clicks arriving while the service is missing
        // do nothing, except for previous and next.
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the activity's list to the service and resumes at its current
                    // index, or 0 without a playlist; unlike playTrack it neither changes
                    // auto-play nor binds.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this list, previous and next go to the service;
                // otherwise only the activity's playlist cursor moves and the list is redrawn to
                // mark the new row, without starting playback.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.next:
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist that the advance came from the user.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // so the next click turns shuffle off.
            case R.id.indicator_shuffle:
            {
                ShuffleMode currentMode = getShuffleMode();

                if (currentMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            case R.id.indicator_repeat:
            {
                RepeatMode currentMode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                switch (currentMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                break;
            }
            }
        }
    }


    /**
     * Start playing the playlist.
     *
     * @param index The index of the song to play.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsAndSet. The result code is not used; the
        // permission is queried again, and only when it is now held does the stored ringtone
        // request continue to the storage permission step.
        switch (requestCode)
        {
        case 50:
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

            break;
        }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks PlaylistManager to expand the resource arrays into a playlist. The manager is seeded
     * through its static setter with an expander-built list carrying this activity's id, modes and
     * owner, and the intent carries the four array ids and the JSON file name. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        // trigger expanding the playlist array
        Intent intent = new Intent("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        expander.id = "Audioplayer_1579230944_f6784d3a4d_f41e49da01/playlist_12";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_files);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_titles);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_descriptions);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1579230944_f6784d3a4d_f41e49da01_track_types);
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.FILENAME", "Audioplayer_1579230944_f6784d3a4d_f41e49da01_playlist.json");
        // With SAVE_AFTER_EXPANDING the expanded list is written to the same file loadPlaylist
        // reads, which is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Called after startService so the spinner appears, or is deferred to menu creation when
        // the menu does not exist yet.
        expandRefreshAction();
    }

    /**
     * Shows the current playlist in the list and runs any pending auto-play. Returns at once when
     * the list view is absent.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist, keeping the same adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1579230944_f6784d3a4d_f41e49da01));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and a service; when either is missing the flags are kept
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());

                // The requested track plays only when the service is stopped, or paused on a
                // different list. Example: launched with AutoPlayTrack 2 while the service is
                // playing another list, isStopped and isPaused are both false, so nothing plays
                // and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !equal))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether it played or not, so later refreshes do not
                // replay it.
                autoPlayTrack = -1;
            }
            else if (pendingPlaylistRefresh)
            {
                // Same rule as auto-play, but always starts at the first track.
                boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !equal))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No auto-play and no pending refresh: the pending flag below is left untouched.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, 3 is the indeterminate progress shown
     * while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
        case 2: // track info
            LayoutInflater layoutInflater = LayoutInflater.from(this);

            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

            // The dialog's content view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not filled
                        // or restored again until the next info request.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;
        case 3: // loading track info
            ProgressDialog loadDialog = new ProgressDialog(this);

            loadDialog.setMessage(getString(R.string.getting_track_info));
            loadDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch task and drops the pending item, so
            // no result opens dialog 2 afterwards; with no task running nothing is changed.
            loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);

                        pendingTask = null;
                        pendingTrackItem = null;

                        // removeDialog rather than dismiss drops the managed instance, so it is
                        // not restored with the saved state.
                        removeDialog(3); // getting track info
                    }
                }
            });

            dialog = loadDialog;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. Dialog 2 copies the stored info strings into its
     * rows; dialog 3 starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View divider;

        switch (dialogId)
        {
        case 2: // track info
            // Without an info request or an inflated view the dialog is left as it is.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (textView != null)
            {
                // An empty or null title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist, album, year, listener info and description each follow one rule: an empty or
            // null value hides the heading, divider line and text together, while a value shows
            // all three.
            divider = trackInfoView.findViewById(R.id.artist_heading);
            View votesHeader = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
            {
                if (divider != null)
                {
                    divider.setVisibility(View.GONE);
                }

                if (votesHeader != null)
                {
                    votesHeader.setVisibility(View.GONE);
                }

                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (divider != null)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (votesHeader != null)
                {
                    votesHeader.setVisibility(View.VISIBLE);
                }

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() <= 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the text has been laid out; scrolling
                    // at once would be limited by the old content height.
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            break;
        // Starts the info fetch for pendingTrackItem. Live streams query the stream's info page,
        // assets and files read their own metadata; each path ends in showTrackInfo or in removing
        // the progress dialog.
        case 3: // getting track info
            final AudioItem pendingItem = pendingTrackItem;

            if (pendingItem != null)
            {
                // A live stream's info page is fetched only when its uri is not the one recorded
                // in lastBadHtml; a recorded uri goes straight to showTrackInfo with no listener
                // stats.
                if (pendingItem.type.isLiveStream())
                {
                    String bsInfo = pendingItem.uri;

                    if (hasNewBadHtml(bsInfo))
                    {
                        pendingTrackItem = pendingItem;

                        // Successful parses pass their listener stats on; a failed page, a fetch
                        // error or a parser error all show the plain title.
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoHandler()
                        {
                            public void onPostExecuteSuccede(String result, String html, ListenerStats listenerStats)
                            {
                                showTrackInfo(pendingItem, listenerStats);
                            }

                            public void onPostExecuteFailed(String url, String badHtml)
                            {
                                // The stream's address is kept in lastBadHtml, so hasNewBadHtml
                                // skips the bad page next time.
                                lastBadHtml = pendingItem.uri;
                                // The failed uri is recorded just before this call, so opening the
                                // same stream's info again skips the fetch.
                                showTrackInfo(pendingItem, ListenerStats.empty());
                            }

                            public void onJsoupError(String url, int errorCode)
                            {
                                showTrackInfo(pendingItem, ListenerStats.empty());
                            }

                            // An unusable address ends the flow with a toast instead of a dialog.
                            public void onIllegalArgument(String url)
                            {
                                removeDialog(3); // getting track info
                                Toast.makeText(Audioplayer_1579230944_f6784d3a4d_f41e49da01.this, R.string.unable_to_fetch_stream_info, Toast.LENGTH_LONG).show();
                            }

                            public void onParserError()
                            {
                                showTrackInfo(pendingItem, ListenerStats.empty());
                            }
                        });

                        // Stored before execute so cancelling the progress dialog or onDestroy can
                        // stop it.
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {bsInfo});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, ListenerStats.empty());
                    }
                }
                else
                {
                    // local file or asset: read the track's metadata
                    pendingTrackItem = pendingItem;

                    // Local items share one listener. Success shows the playlist's own title and
                    // description with no stats; unsupported and not-found results clear the
                    // pending state and show a toast.
                    LoadTaskListener listener = new LoadTaskListener()
                    {
                        public void onSuccess(String title, String description)
                        {
                            // The title and description read from the file are not used;
                            // showTrackInfo takes them from the playlist item.
                            showTrackInfo(pendingItem, null);
                        }

                        public void onNotSupported(int fileType)
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3); // getting track info
                            Toast.makeText(Audioplayer_1579230944_f6784d3a4d_f41e49da01.this, R.string.file_not_supported, Toast.LENGTH_LONG).show();
                        }

                        public void on404()
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3); // getting track info
                            Toast.makeText(Audioplayer_1579230944_f6784d3a4d_f41e49da01.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (pendingItem.isAsset())
                    {
                        // local asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try
                        {
                            String fileName = pendingItem.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                            // or empty folder uses the uri as it is, as does a missing
                            // playlist.
                            String assetDir = playlist != null ? playlist.folder : null;

                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder, or no playlist, opens the uri unchanged.
                            if (assetDir != null && !"".equals(assetDir))
                            {
                                fileName = assetDir + "/" + fileName;
                            }

                            // AssetManager.openFd throws IOException for an asset that does not
                            // exist and also for one stored compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            // The removal is posted, so it runs after the current showDialog call
                            // has finished rather than during the dialog's preparation.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3); // getting track info
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // local file
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        // Plain files are read from the uri as a path.
                        pendingTask = fileTask;
                        fileTask.execute(new String[] {pendingItem.uri});
                    }
                }
            }
            else
            {
                // No pending item, for example after an earlier cancel: the progress dialog is
                // removed on the next main-thread turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3); // getting track info
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * Connection for AudioService. On connect it refreshes the controls, reconciles playlists,
     * runs any pending auto-play and sets the mode icons; on disconnect only the bound flag is
     * cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a reference that is dereferenced here; the
            // cast requires that the bound service is an AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // refresh play/pause button
            refreshPlaybackUi();

            // A service paused on this list makes the elapsed-time label blink.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, receives the activity's list with
                // auto-play off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already plays this list, the activity adopts the service's
                    // instance, so index and state changes made by the service appear in the list
                    // directly.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

                            // The adapter is pointed at the same shared instance so rows redraw
                            // from it.
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistView, this path plays the requested track whatever state
                // the service is in.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh)
                {
                    // The pending refresh starts the first track and is then cleared.
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // set shuffle and repeat mode icons (once the service is loaded)
            updateShuffleIcon(getShuffleMode());
            // Icons come from the stored preferences now that the service is reachable.
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes; audioService is left set, and the next onStart binds again only
        // after onStop resets serviceBinding.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection. Every use of audioCacheService elsewhere checks it for null and,
     * where an intent exists, falls back to starting AudioCacheService instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The cache service is switched to the shared cache file first, then this activity's
            // own cache file is merged into it.
            audioCacheService.changeCurrentFile("audio_cache.dat");

            String fileName = "Audioplayer_1579230944_f6784d3a4d_f41e49da01_cache.dat";
            audioCacheService.mergeCacheFile(fileName);
        }

        // Clears the bound flag and the cache callback; audioCacheService itself stays set.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Despite its name, it blinks the elapsed-time label, not the title. Each run flips the
     * label's visibility, and nothing happens until the label has been found. It is started when
     * playback pauses and stopped by resetTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }

                // Example: starting with titleBlinkOn false, the first run hides the label and the
                // second shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service, then posts itself again after 1000
     * ms while the service is playing; it stops once seekBar is cleared in onStop or playback
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache entries with playlist rows and with the service's
     * playback. The activity field must be set before execute, because every step reads the
     * playlist and both services through it. A true result makes onPostExecute redraw the list on
     * the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audioplayer_1579230944_f6784d3a4d_f41e49da01 activity;

        /**
         * Syncs the cache entries with the playlist items on a background thread.
         *
         * @param params The parameters of the task.
         * @return True if any cache entry was updated.
         */
        protected final Boolean doInBackground(Object[] params)
        {
            // Becomes true whenever any entry is changed, which is what triggers the redraw.
            boolean updated = false;

            // sync cache items to playlist items
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With file checks off, fileOk stays false below, so every cached entry is
                // unflagged and every DOWNLOADED entry is reset to NONE.
                boolean checkFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the service reachable, the pass also updates playing states; without it,
                // only file checks run.
                if (activity.audioService != null)
                {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem audioItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on each step, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        // null check in case list modified in UI thread while looping
                        if (item != null)
                        {
                            // Cache entries are keyed by the item's uri.
                            String fromUri = item.uri;
                            // Marks the row the service is playing; only that row gets a live
                            // state below.
                            boolean sameItem = AudioItem.areSame(item, audioItem);

                            // Rows the cache service does not know are skipped by these checks.
                            if (activity.audioCacheService.isKnown(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // An entry flagged as cached keeps its flag only when file checks
                                // are on, it names a file, and that file exists on disk.
                                if (cacheItem.cached)
                                {
                                    boolean fileOk = false;

                                    if (checkFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // get cache file path and check if it exists
                                        File file = new File(activity.audioCacheService.getCachedPath(fromUri));

                                        if (file.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (!fileOk)
                                    {
                                        // cache file is missing
                                        activity.audioCacheService.setEntryFlag(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED entry not yet flagged as cached becomes cached
                                    // when its file exists, or is reset to NONE when it does not.
                                    CacheState state = cacheItem.state;

                                    if (state == CacheState.DOWNLOADED)
                                    {
                                        boolean fileOk = false;

                                        if (checkFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            // get cache file path and check if it exists
                                            File file = new File(activity.audioCacheService.getCachedPath(fromUri));

                                            if (file.exists())
                                            {
                                                fileOk = true;
                                            }
                                        }

                                        if (fileOk)
                                        {
                                            activity.audioCacheService.setEntryFlag(fromUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setEntryState(fromUri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheState state = cacheItem.state;

                                // With auto-download on, entries left QUEUED are downloaded again,
                                // except live streams and items that are not downloadable.
                                if (autoDownload && state == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // restart caching of item
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // PLAYING or STREAMING entries that are not the service's
                                    // current item are marked STOPPED.
                                    if (!matchesService || !sameItem)
                                    {
                                        activity.audioCacheService.setEntryState(fromUri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while audio
                            // plays, PAUSED when paused; stopped playback leaves its state
                            // unchanged.
                            if (matchesService && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setEntryState(fromUri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setEntryState(fromUri, CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setEntryState(fromUri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // service not loaded yet to talk to
                    int count = activity.playlist.size();

                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled, with the same rules as above.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        // null check in case list modified in UI thread while looping
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isKnown(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached)
                                {
                                    boolean fileOk = false;

                                    if (checkFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        // get cache file path and check if it exists
                                        File file = new File(activity.audioCacheService.getCachedPath(fromUri));

                                        if (file.exists())
                                        {
                                            fileOk = true;
                                        }
                                    }

                                    if (!fileOk)
                                    {
                                        // cache file is missing
                                        activity.audioCacheService.setEntryFlag(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    CacheState state = cacheItem.state;

                                    if (state == CacheState.DOWNLOADED)
                                    {
                                        boolean fileOk = false;

                                        if (checkFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            // get cache file path and check if it exists
                                            File file = new File(activity.audioCacheService.getCachedPath(fromUri));

                                            if (file.exists())
                                            {
                                                fileOk = true;
                                            }
                                        }

                                        if (fileOk)
                                        {
                                            activity.audioCacheService.setEntryFlag(fromUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setEntryState(fromUri, CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService == null)
                {
                }
            }

            // The flag is boxed for onPostExecute, which only redraws when it is true.
            return Boolean.valueOf(updated);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the list on the UI thread if any cache entry was updated.
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         */
        protected final void onPostExecute(Boolean result)
        {
            Boolean updated = result;

            // A cancelled task never redraws, even if it changed entries before stopping.
            if (!isCancelled() && updated.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Applies PlaylistManager results: loaded and expanded lists replace the activity's playlist,
     * a missing saved file starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Compared before the playlist field is replaced, so it asks whether the service was
            // playing the old list; a service with no list also counts as the same.
            if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // is the service playing the same playlist as this activity
                boolean samePlaylist = audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap so the stored preferences, not the loaded
                // file, decide them.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist queriedPlaylist = Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.getCurrentPlaylist();

                if (queriedPlaylist != null)
                {
                    // The manager's static current playlist becomes the activity's list; a null
                    // value leaves everything unchanged.
                    playlist = queriedPlaylist;

                    // keep the current modes in the reloaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the view is refreshed, so its current track is
                    // marked in the new list.
                    syncServicePlaylist(playlist);

                    // Also attaches the adapter and runs any pending auto-play.
                    refreshPlaylistView();

                    // update repeat and shuffle mode icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save updated modes and index
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // samePlaylist can be true only when audioService is non-null, so the
                        // service is reachable here; it receives the new list even if
                        // syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls are rebuilt for the new list, and the time label blinks if the
                    // service is paused on it.
                    refreshPlaybackUi();

                    // if the service state is paused then also blink the progress text
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // is the service playing the same playlist as this activity
                boolean samePlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Handled like a load, but without savePlaylist, because the expansion already
                // saved the file.
                Playlist queriedPlaylist = Audioplayer_1579230944_f6784d3a4d_f41e49da01_PlaylistManager.getCurrentPlaylist();

                if (queriedPlaylist != null)
                {
                    playlist = queriedPlaylist;

                    // keep the current modes in the expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update repeat and shuffle mode icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist ends here whether or not a list arrived.
                collapseRefreshAction();
            }
            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.ixlerel.dev6716.app121229.Audioplayer_1579230944_f6784d3a4d_f41e49da01.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string.
                String value = intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.STATUS");

                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        // do nothing
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the control bar from the service's broadcasts.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only refresh the ui if the service is playing
            // the playlist of this activity
            if (!isPlaylistPlaying())
            {
                // Broadcasts about another playlist are ignored, so the control bar only ever
                // reflects this activity's list.
                return;
            }

            if ("com.ixlerel.dev6716.app121229.broadcast.STATE_CHANGED".equals(action))
            {
                String enumName = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (PlaybackState.valueOf(enumName))
                {
                // Paused shows the play button and starts the time label blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }

                    break;

                // Playing rebuilds the whole bar, which also restarts the progress loop, then
                // stops any blink.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;

                // Stopped resets progress and time and stops the blink. A real title is replaced
                // with an empty string, while the no_track placeholder is kept.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;
                // Preparing shows the service's now-playing text and the pause button, so the user
                // can stop while loading, and resets progress to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    resetTitleBlink();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                }

                // refresh the list view component
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Every state change redraws the list so the row markers follow the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored while the seek bar is not attached, for example between onStop and the
                // next refresh.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev6716.app121229.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev6716.app121229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.NOW_PLAYING_TEXT");

                // An empty or null text shows the no_track placeholder.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // While the service is stopped and a real title is showing, the new text is
                    // replaced with an empty string, matching the Stopped handling above.
                    title = "";
                }

                setTrackTitle(title);
            }
            else if (!"com.ixlerel.dev6716.app121229.broadcast.TRACK_CHANGED".equals(action) &&
                "com.ixlerel.dev6716.app121229.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
}
