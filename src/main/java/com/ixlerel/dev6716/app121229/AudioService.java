/*
 * A started service that owns a single MediaPlayer and the current Playlist, and acts on the
 * action intents it receives in onStartCommand. Each play releases the old player, prepares a new
 * one asynchronously and starts it in onPrepared; completion advances the playlist, and errors
 * count a retry and stop. Every state change goes out as a local broadcast and moves the service
 * into or out of the foreground with an ongoing notification. A static instance lets the playlist
 * managers swap in reloaded or expanded playlists, and a PLAY for an unheld playlist waits for a
 * manager's PLAYLIST_LOADED broadcast before playing.
 */
package com.ixlerel.dev6716.app121229;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service that the screens, the playlist managers and the interstitial-ad helper drive.
 * It plays the tracks of its playlist through a MediaPlayer and reports on them with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION + "PLAY".
     */
    private static final String ACTION = "com.ixlerel.dev6716.app121229.audio.action.";
    private static final String BROADCAST = "com.ixlerel.dev6716.app121229.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev6716.app121229.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so the static callbacks read the latest
     * value from any thread.
     */
    private static volatile AudioService instance;

    /** How many tracks failed to play since a screen last set it back to 0. */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from each command's PLAYER_TYPE extra, kept when the extra is absent, and echoed in
     * every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** Whether a playlist that a manager is loading for a PLAY is to be played once it is loaded. */
    private boolean autoPlay;
    /**
     * The playlist id a loadPlaylist call waits for, and the index to start at once it arrives;
     * the id is cleared with the receiver.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Written by onPlaylistLoaded and read by the receiver; volatile for that hand-off.
     */
    private volatile Playlist loadedPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * A playlist manager loaded a playlist: the running service takes it when it is the playlist it
     * plays, or keeps it for the PLAY that asked for it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        // Only the pending id is stored, so a playlist loaded for another request never reaches
        // the receiver.
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.loadedPlaylist = playlist;
        }
        replacePlaylist(playlist);
    }

    /**
     * A playlist manager expanded a playlist: the running service takes it when it is the playlist
     * it plays.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    private static void replacePlaylist(Playlist playlist) {
        AudioService service = instance;
        // The swap happens only for the same playlist, and the playing track's index in the new
        // copy is set first, so the position in the list carries over.
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            playlist.setCurrentIndex(playlist.indexOf(service.playlist.getCurrentItem()));
            service.playlist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the static callbacks can find the service
        // from the first command on.
        instance = this;
        // Notification channels exist from Android O; the foreground notification in setState
        // needs this channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that the static callbacks stop reaching a service that is being
        // destroyed.
        instance = null;
        unregisterPlaylistLoadedReceiver();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent or action does nothing; with START_NOT_STICKY the system does not
            // restart a killed service with a null intent.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        switch (action) {
            case ACTION + "PLAY":
                onPlay(intent);
                break;
            case ACTION + "PAUSE":
            case ACTION + "PAUSE_IF_PLAYING":
                // Pausing in any other state does nothing, so PAUSE and PAUSE_IF_PLAYING behave
                // alike.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION + "PLAY_IF_PAUSED":
                AudioItem paused = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
                // Resumes only when the item in the intent is the paused one, so one screen cannot
                // resume another screen's track.
                if (state == PlaybackState.Paused && AudioItem.areSame(paused, currentItem)) {
                    resume();
                }
                break;
            case ACTION + "STOP":
                stop();
                break;
            case ACTION + "NEXT":
                // When next returns false, the current track is left as it is.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION + "PREVIOUS":
                // Before the first track without repeat, the first track plays again.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX of the playlist, or resumes it when it is the paused track. A playlist
     * id the service does not hold is loaded first, by the manager that the intent names.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming another playlist never plays directly: the receiver plays it later, or it
        // is dropped when the intent lacks the load intent or the prefix.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            if (loadIntent != null && prefix != null) {
                loadPlaylist(playlistId, index, prefix, loadIntent);
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: TRACK_INDEX -1 with the playlist at track 3 plays track 3; with no valid
            // current index, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The same track already preparing, playing or paused is not restarted; only a paused one
        // resumes.
        if (item != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            play(index);
        }
    }

    private void loadPlaylist(String playlistId, int index, String prefix, PendingIntent loadIntent) {
        // A newer load replaces an earlier one, whose receiver is dropped first.
        unregisterPlaylistLoadedReceiver();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        loadedPlaylist = null;
        // A screen can call setAutoPlay(false) before the broadcast arrives, to keep this playlist
        // from starting.
        autoPlay = true;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // The broadcast alone is not enough: onPlaylistLoaded must already have stored a
                // playlist with the same id.
                if (loaded == null || !loaded.id.equals(
                        intent.getStringExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID"))) {
                    return;
                }
                unregisterPlaylistLoadedReceiver();
                if (autoPlay) {
                    autoPlay = false;
                    playlist = loaded;
                    // The index asked for plays if the loaded playlist has it, otherwise the first
                    // track.
                    play(loaded.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no load will come, so the wait is abandoned.
            unregisterPlaylistLoadedReceiver();
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        pendingPlaylistId = null;
    }

    /**
     * Makes the track at index current and prepares it: an asset from the playlist's folder, a
     * remote file or live stream from its address.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so only one MediaPlayer is live,
        // and callbacks from an old player fail the mp == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
                getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder when it has one: folder music
                // and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared starts playback, and onError handles a
            // failed prepare.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures of openFd or setDataSource end like a playback error: the retry count grows
            // and an ERROR broadcast names the track.
            fail();
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        retryCount++;
        stop();
        // The message names the track by its title, or by its uri when it has none.
        String name = currentItem.title != null ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, name)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp == player) {
            resume();
        }
    }

    /**
     * At the end of a track the playlist moves on as its repeat and shuffle modes say; after the
     * last track without repeat the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION",
                    mp.getCurrentPosition()));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (newState == PlaybackState.Paused) {
            // Only the Paused broadcast carries the track, which a screen can send back with
            // PLAY_IF_PAUSED.
            intent.putExtra(EXTRA + "AUDIO_ITEM", currentItem);
        }
        broadcast(intent);
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // Preparing and Playing keep the service in the foreground with an ongoing
            // notification; Paused and Stopped remove it.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(true);
        }
    }

    private void broadcast(Intent intent) {
        // An intent with CATEGORY_DEFAULT matches only filters that list it too, as the one in
        // loadPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or currentItem, so getCurrentItem may
        // then differ from the new playlist's current track.
        this.playlist = playlist;
    }

    /**
     * Whether a playlist being loaded for a PLAY is played once it arrives; the screens switch it
     * off when they hand over their own playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track the service plays, which may no longer be its playlist's current one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the track comes from its remote address. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /** In milliseconds; -1 when unknown. */
    public int getCurrentPosition() {
        // The player is asked only when prepared; in every other state the answer is -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored unless the track is playing or paused; onSeekComplete then broadcasts
        // the new position.
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    /**
     * "title (album, artist, year)" with the parts the track has; its uri when it has no title.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (TextUtils.isEmpty(item.title)) {
            return item.uri != null ? item.uri : "";
        }
        StringBuilder details = new StringBuilder();
        // Example: title Song with album A, artist B and no year gives "Song (A, B)".
        for (String part : new String[] {item.album, item.artist, item.year}) {
            if (!TextUtils.isEmpty(part)) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setting the repeat mode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
