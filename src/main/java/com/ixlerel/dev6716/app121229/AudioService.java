package com.ixlerel.dev6716.app121229;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the screens, the playlist managers and the interstitial-ad helper drive.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static AudioService instance;

    private Playlist playlist;

    /**
     * A playlist manager loaded a playlist: the running service takes it when it is the playlist it
     * plays.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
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
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            playlist.setCurrentIndex(playlist.indexOf(service.playlist.getCurrentItem()));
            service.playlist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
