/*
 * Robolectric tests that drive AudioService with start-command intents and check the local
 * broadcasts it sends and the state it reports. setUp registers each test URI with
 * ShadowMediaPlayer as 1000 ms media, records every matching broadcast in a list, and creates the
 * service without starting it. send delivers a command and then idles the main looper, so posted
 * work and broadcasts have run before any assertion. Because states() drains the shared list,
 * tests call it to discard earlier broadcasts before the step they check. endTrack advances the
 * clock past the track length so playback completes.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's command actions; send appends names such as PLAY or STOP to it.
     */
    private static final String ACTION = "com.ixlerel.dev6716.app121229.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev6716.app121229.extra.";
    /**
     * These loopback URIs are only keys for the media info registered with ShadowMediaPlayer, and
     * they cap playlist() at three tracks.
     */
    private static final String[] URIS = {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3",
            "http://127.0.0.1:1/c.mp3"};

    /**
     * Filled on the main looper by the receiver from setUp and emptied by states(), so the order
     * of calls decides what a test sees.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Each URI becomes 1000 ms media with no preparation delay, which is why PLAY reaches
            // Playing in one idle and getDuration reports 1000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ixlerel.dev6716.app121229.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs here, so the service handles nothing until send issues a start
        // command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Builds a playlist from the first tracks URIs, with null descriptions, and titles and album
     * and author that make up the expected now-playing text "Track 0 (Album, Band)".
     */
    private static Playlist playlist(String id, int tracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List " + id);
        expander.album = "Album";
        expander.author = "Band";
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = URIS[i];
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        return expander.expand(files, titles, new String[tracks], types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action);
        // A negative trackIndex leaves the extra off, for commands such as PAUSE or STOP that take
        // no track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    private void endTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration, so the player's completion fires during
        // this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist("p", 2));
        send("PLAY", 0);
        assertEquals("Track 0 (Album, Band)", broadcasts.stream()
                .filter(i -> i.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")).findFirst().get()
                .getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // Preparation completes at once, so Preparing and Playing both arrive from the single idle
        // in send.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.seekTo(500);
        // Idling lets the seek's POSITION_CHANGED broadcast arrive; it carries the target of 500
        // ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, broadcasts.stream().filter(i -> i.getAction().endsWith("POSITION_CHANGED")).findFirst()
                .get().getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // Clearing here makes broadcasts.get(0) below the first broadcast caused by PAUSE.
        broadcasts.clear();

        send("PAUSE", -1);
        // Taken before states() empties the list; the Paused broadcast also carries the current
        // AudioItem.
        Intent paused = broadcasts.get(0);
        assertEquals(List.of("Paused"), states());
        assertEquals(URIS[0], ((AudioItem) paused.getParcelableExtra(EXTRA + "AUDIO_ITEM")).uri);
        send("PLAY", 0);
        assertEquals(List.of("Playing"), states());
        send("STOP", -1);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
        // A stopped service reports a duration of -1.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesOnAsTheRepeatModeSays() {
        Playlist playlist = playlist("p", 3);
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        send("PREVIOUS", -1);
        // The second PREVIOUS starts at index 0 and the current item is still the first track
        // afterwards.
        send("PREVIOUS", -1);
        assertEquals(URIS[0], service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Discards earlier broadcasts so only those from the track end are compared.
        states();
        endTrack();
        // With ONE_TRACK the ended track is prepared again and played, and the index stays at 0.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last track shows that ALL_TRACKS wraps from index 2 to 0 when the track
        // ends.
        send("PLAY", 2);
        endTrack();
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        states();
        endTrack();
        // With repeat OFF the end of the last track stops playback, and the index stays at 2
        // rather than moving on.
        assertEquals(List.of("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void pausesAndResumesForAnAdOnlyInTheirState() {
        Playlist playlist = playlist("p", 2);
        service.setPlaylist(playlist);
        // Nothing is playing yet, so PAUSE_IF_PLAYING sends no state change at all.
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(List.of(), states());
        send("PLAY", 0);
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        Intent resume = new Intent(ACTION + "PLAY_IF_PAUSED").putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(1));
        // The item in the intent is track 1 while track 0 is paused, so the service stays paused.
        send(resume);
        assertTrue(service.isPaused());
        // putExtra replaces AUDIO_ITEM on the same intent; with the paused track named, playback
        // resumes.
        send(resume.putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(0)));
        assertTrue(service.isPlaying());
        states();
        send(resume);
        // PLAY_IF_PAUSED sent while already playing produces no state broadcast.
        assertEquals(List.of(), states());
    }

    @Test
    public void reportsATrackThatFailsToPrepare() {
        // Replaces the setUp entry for the first URI with a negative preparation delay, so the
        // shadow never finishes preparing and the test raises the error itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), new ShadowMediaPlayer.MediaInfo(1000, -1));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player the service creates, so the test can reach the one
        // preparing track 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service.setPlaylist(playlist("p", 2));
        send("PLAY", 0);
        // Fires that player's error listener while it is still preparing.
        players.get(0).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to play Track 0", broadcasts.stream().filter(i -> i.getAction().endsWith("ERROR"))
                .findFirst().get().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertFalse(service.isPlaying());
        // The failure leaves the service's retry counter at 1.
        assertEquals(1, service.retryCount);
    }

    @Test
    public void takesALoadedOrExpandedPlaylistOnlyWhenItIsTheSame() {
        Playlist playlist = playlist("p", 2);
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // A loaded playlist with a different id is ignored, and the playing one stays in place.
        AudioService.onPlaylistLoaded(playlist("other", 2));
        assertSame(playlist, service.getPlaylist());

        Playlist expanded = playlist("p", 3);
        // An expansion with the same id "p" replaces the playlist but keeps the current index 1
        // and keeps playing.
        AudioService.onPlaylistExpanded(expanded);
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void loadsAnUnknownPlaylistBeforePlayingIt() {
        String prefix = "com.ixlerel.dev6716.app121229.Test.PlaylistManager.";
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent(prefix + "action.LOAD").setClassName(app, prefix + "Manager");
        // The PLAY names the playlist id "saved", which the service does not hold, plus the
        // broadcast prefix and a PendingIntent that starts the loading service.
        Intent play = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "saved").putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // Instead of playing, the service fires the load PendingIntent and holds no playlist until
        // the load is reported.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        Playlist saved = playlist("saved", 2);
        // The loaded playlist is handed over first; the broadcast below then tells the service
        // that the load has finished.
        AudioService.onPlaylistLoaded(saved);
        // The action is built from the prefix given in the PLAY intent, while the id extra uses a
        // fixed key.
        Intent loaded = new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev6716.app121229.PlaylistManager.extra.PLAYLIST_ID", "saved");
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        // After the load, playback starts at the TRACK_INDEX of 1 from the original PLAY.
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
