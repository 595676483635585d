package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist jobs through screen 0095's manager, with its arrays and a local server on the arrays' port. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Name of the saved playlist file in the app's files directory.
     */
    private static final String FILE = "test_playlist.json";
    /**
     * Lets a held request answer; tearDown counts it down, so a handler still waiting cannot hold
     * up the server's stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once a held request has reached the server, telling the test that the expand is
     * now waiting.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Volatile because it is set on the test thread and read on the server's handler thread.
     */
    private volatile boolean holdPlaylist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // The port is fixed, and the URLs in the M3U body below point back to it; the bind fails
        // if something else holds the port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/playlist.m3u", exchange -> {
            try {
                if (holdPlaylist) {
                    requested.countDown();
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // These two entries are expected as the last two items of the expansion, "Radio One"
            // as a live stream and "Song Two" as a FILE track.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:8089/one\n#EXTINF:42,Song Two\nhttp://127.0.0.1:8089/two.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {M.BROADCAST_PLAYLIST_LOADED, M.BROADCAST_PLAYLIST_NOT_LOADED,
                M.BROADCAST_PLAYLIST_EXPANDED, M.BROADCAST_PLAYLIST_SAVED, M.BROADCAST_LOAD_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
    }

    /** Screen 0095's manager. */
    private static class M extends Audioplayer_1579230095_53b8370968_abed11c32c_PlaylistManager
    {
    }

    /**
     * A new created instance each call; its onHandleIntent runs on the calling thread, not on a
     * worker.
     */
    private M manager()
    {
        return Robolectric.buildService(M.class).create().get();
    }

    private Intent expandIntent()
    {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.id = "Audioplayer_1579230095_53b8370968_abed11c32c/playlist_0";
        // Installs a skeleton playlist with only an id as the current playlist; the tests then
        // read the expanded result with getCurrentPlaylist.
        M.setCurrentPlaylist(skeleton.build());
        // Passes the resource ids of the four track arrays, the file name and a request to save
        // after expanding.
        return new Intent(M.ACTION_EXPAND)
                .putExtra(M.EXTRA_FILES_RES_ID, R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_files)
                .putExtra(M.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_titles)
                .putExtra(M.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_descriptions)
                .putExtra(M.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1579230095_53b8370968_abed11c32c_track_types)
                .putExtra(M.EXTRA_FILENAME, FILE)
                .putExtra(M.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent lastBroadcast()
    {
        // Idles first so broadcasts posted to the main looper are delivered; it throws if none has
        // arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String titles(Playlist playlist)
    {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // Joins the titles with "|", so a playlist with titles A and B gives "A|B".
            titles.append(playlist.getItem(i).title).append(i + 1 < playlist.size() ? "|" : "");
        }
        return titles.toString();
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt()
    {
        manager().onHandleIntent(expandIntent());

        shadowOf(Looper.getMainLooper()).idle();
        // Expanding broadcasts EXPANDED and then SAVED, in that order.
        assertEquals(M.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(M.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        Playlist expanded = M.getCurrentPlaylist();
        assertEquals("Quiet Start|Quiet End|Remote File|Live Stream|Radio One|Song Two", titles(expanded));
        // Items 4 and 5 are the two entries served from /playlist.m3u, after the four entries from
        // the arrays.
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(5).type);
        assertTrue(new File(context.getFilesDir(), FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, M.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadAnswersFreshStaleMissingAndNamelessFiles() throws Exception
    {
        manager().onHandleIntent(expandIntent());
        Playlist saved = M.getCurrentPlaylist();
        // Clearing the current playlist makes the load below take its data from the saved file.
        M.setCurrentPlaylist(null);

        manager().onHandleIntent(new Intent(M.ACTION_LOAD).putExtra(M.EXTRA_FILENAME, FILE));
        assertEquals(M.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals(titles(saved), titles(M.getCurrentPlaylist()));
        assertEquals(saved.id, M.getCurrentPlaylist().id);

        // Sleeping 5 ms makes the file older than the 1 ms max age of the next load, so it is
        // reported as STALE.
        Thread.sleep(5);
        manager().onHandleIntent(new Intent(M.ACTION_LOAD).putExtra(M.EXTRA_FILENAME, FILE).putExtra(M.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(M.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(M.EXTRA_STATUS));

        manager().onHandleIntent(new Intent(M.ACTION_LOAD).putExtra(M.EXTRA_FILENAME, "missing.json"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(M.EXTRA_STATUS));

        // An empty file name produces LOAD_ERROR with ERROR_LOADING rather than NOT_FOUND.
        manager().onHandleIntent(new Intent(M.ACTION_LOAD).putExtra(M.EXTRA_FILENAME, ""));
        assertEquals(M.BROADCAST_LOAD_ERROR, lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(M.EXTRA_STATUS));
    }

    @Test
    public void cancelEndsALoadOrAnExpandAsCancelled() throws Exception
    {
        // This expand writes the file that the cancelled load below would read.
        manager().onHandleIntent(expandIntent());

        M loading = manager();
        // The cancel reaches this instance through onStartCommand before its load runs, so the
        // load ends as CANCELLED_LOADING.
        loading.onStartCommand(new Intent(M.ACTION_CANCEL), 0, 1);
        loading.onHandleIntent(new Intent(M.ACTION_LOAD).putExtra(M.EXTRA_FILENAME, FILE));
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(M.EXTRA_STATUS));

        // The cancel arrives before the expand starts.
        int heard = broadcasts.size();
        M early = manager();
        early.onStartCommand(new Intent(M.ACTION_CANCEL), 0, 1);
        early.onHandleIntent(expandIntent());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(M.EXTRA_STATUS));
        // The cancelled expand sends exactly one broadcast, with neither EXPANDED nor SAVED.
        assertEquals(heard + 1, broadcasts.size());

        // The cancel arrives while the expander waits for the remote playlist.
        holdPlaylist = true;
        M expanding = manager();
        Intent expand = expandIntent();
        // The expand runs on its own thread because it blocks in the held server handler.
        Thread worker = new Thread(() -> expanding.onHandleIntent(expand));
        worker.start();
        // Waits until the request is held, so the cancel below arrives mid-expand; release then
        // lets the response go out.
        requested.await();
        expanding.onStartCommand(new Intent(M.ACTION_CANCEL), 0, 2);
        release.countDown();
        worker.join();
        // The expand interrupted while waiting ends with LOAD_ERROR and CANCELLED_EXPANDING.
        assertEquals(M.BROADCAST_LOAD_ERROR, lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(M.EXTRA_STATUS));
    }

    @Test
    public void everyManagerIsRegistered() throws Exception
    {
        // The path is relative to the test run's working directory and points at the app's main
        // source folder.
        File dir = new File("src/main/java/com/ixlerel/dev6716/app121229");
        int count = 0;
        for (String name : dir.list()) {
            if (name.endsWith("PlaylistManager.java")) {
                String className = "com.ixlerel.dev6716.app121229." + name.replace(".java", "");
                // getServiceInfo throws when the class is not declared as a service, which fails
                // the test.
                assertNotNull(className, context.getPackageManager().getServiceInfo(
                        new ComponentName(context, Class.forName(className)), 0));
                count++;
            }
        }
        // Exactly 20 manager source files are expected.
        assertEquals(20, count);
    }
}
