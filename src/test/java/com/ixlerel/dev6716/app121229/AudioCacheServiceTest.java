/*
 * Tests AudioCacheService under Robolectric by sending it action intents and then running, on the
 * test thread, the intents it queued for FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. setUp starts an HTTP server on the loopback interface that serves a good
 * track, a 500 error, an HTML page and a slow stream that a latch holds back. Each test checks its
 * results in three places: the local broadcasts collected in heard, the service's cache items, and
 * the files on disk. Every controller a test builds is recorded so that tearDown can destroy it,
 * and tearDown also releases the latch and stops the server.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService and the services it starts with intents; a local HTTP server serves the
 * audio. Started services are only recorded by Robolectric, so each test runs them itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name in these tests is built by appending to this prefix.
     */
    private static final String P = "com.ixlerel.dev6716.app121229.";
    /**
     * The body served for /song.mp3. Its length is sent as the Content-Length, and the cached file
     * is compared with it byte for byte.
     */
    private static final byte[] SONG = "ID3 pretend mp3 bytes".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order they were built. savedCacheIsReadBackByAFreshService removes index 0 to
     * destroy the first service early.
     */
    private final List<ComponentController<?, ?>> controllers = new ArrayList<>();
    /**
     * Filled by receiver in arrival order. Tests clear it after a setup download so that only the
     * broadcasts of the step under test are checked.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after its first MiB. tearDown counts it down too, so a waiting
     * handler does not sit out its full timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a cached pool, the slow handler blocking on release does not hold up other
        // requests. Without an executor, every exchange would run on the server's own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body exactly, so the client sees a complete response
            // of SONG.length bytes.
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.createContext("/broken.mp3", ex -> {
            // A length of -1 sends no body at all, and the status 500 is what should drive the
            // entry to ERROR.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            // The status is 200 but the content type is HTML;
            // serverErrorAndUnacceptableMimeTypeEndInErrorWithoutAFile expects this to end in
            // ERROR.
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        // 1 MiB, then waits for release before the other 5 MiB.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 6 << 20 = 6291456 bytes, so after the first 1 MiB the client
            // still expects 5 MiB and keeps reading.
            ex.sendResponseHeaders(200, 6 << 20);
            // try-with-resources closes the body. Write errors after the client drops the
            // connection, and interrupts while waiting, are swallowed so the handler ends quietly.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                // Waits at most 10 seconds; if the latch is never counted down, the remainder is
                // written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[5 << 20]);
            } catch (IOException | InterruptedException stoppedByClient) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only these seven broadcast names reach heard. Any other action the service sends is
        // never recorded.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // With this category, broadcasts that carry CATEGORY_DEFAULT still match; intents with no
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released before the controllers are destroyed so that a slow handler can finish before
        // the server stops.
        release.countDown();
        for (ComponentController<?, ?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService startCacheService() {
        // Only create() is called. Tests call onStartCommand themselves and choose the start ids.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit intent for AudioCacheService whose action is built from the prefix, carrying
        // the URL under FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** The next intent started for cls; intents started for other services before it are dropped. */
    private Intent started(Class<?> cls) {
        // Each call removes one intent from the application's started-service queue, so intents
        // skipped here are gone for later calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no intent started for " + cls.getSimpleName());
    }

    /** Runs the intent's request on the test thread; the broadcasts are delivered afterwards. */
    private <T extends IntentService> void run(Class<T> cls, Intent intent) {
        // handleIntent runs onHandleIntent synchronously on the test thread and bypasses the
        // IntentService worker, so the work is finished when this returns.
        IntentServiceController<T> controller = Robolectric.buildIntentService(cls, intent).create();
        controllers.add(controller);
        controller.handleIntent();
    }

    private void download(AudioCacheService service, String url) {
        // Uses start id 1; tests that send a second command after download() use 2.
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        // Runs the download intent at once, so on return the file has been written or the entry
        // has failed.
        run(FileDownloader.class, started(FileDownloader.class));
    }

    private List<String> heardActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // Removes the prefix, so for example P + "AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10000 ms and idles the main looper each round so that posted
        // work and broadcasts can land. The loop fails as soon as the deadline passes with the
        // condition still false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSendsTheAutoplayIntent() throws IOException {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        // The service is expected to send this broadcast when AUTOPLAY is set. Robolectric records
        // it in the application's broadcast intents, which are separate from the local broadcasts
        // in heard.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(cacheIntent("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        run(FileDownloader.class, started(FileDownloader.class));

        String path = service.getCachedPath(url);
        // Exactly one DOWNLOADING followed by one DOWNLOADED, and the DOWNLOADED broadcast carries
        // the cached path under TO_PATH.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heardActions());
        assertEquals(path, heard.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Index 0 holds the autoplay broadcast because the local broadcasts are not recorded in
        // this list.
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedTrackStartsNoDownloadAndLeavesTheForeground() {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        download(service, url);
        heard.clear();

        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 2);
        // Idles the looper so the ALREADY_IN_CACHE broadcast is delivered before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ALREADY_IN_CACHE"), heardActions());
        // Even though nothing downloads, the service must leave the foreground and drop its
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void serverErrorAndUnacceptableMimeTypeEndInErrorWithoutAFile() {
        AudioCacheService service = startCacheService();
        // Both URLs go through the same service. heard is cleared on each pass so each URL is
        // checked on its own, and the URL serves as the assertion message.
        for (String url : new String[]{base + "/broken.mp3", base + "/page.mp3"}) {
            heard.clear();
            download(service, url);

            assertEquals(url, List.of("DOWNLOADING", "ERROR"), heardActions());
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            // getCachedPath still yields a path for a failed entry, and no file may exist there.
            assertFalse(new File(service.getCachedPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws InterruptedException {
        AudioCacheService service = startCacheService();
        String url = base + "/slow.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        // Queued, as the system does, on the IntentService's own worker thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 1);
        // The cancel is sent only once the entry reports DOWNLOADING, which means the worker is
        // running and blocked on the slow body.
        idleUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // cancelDownload queues another FileDownloader intent, which is delivered here with start
        // id 2 behind the running download.
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The entry is CANCELLED at once, while the worker is still waiting for data.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);

        // The system ends the service after its stopSelf; the worker stops at its next report.
        downloader.destroy();
        // Lets the server send the remaining 5 MiB so the blocked worker can reach its next
        // report.
        release.countDown();
        // The worker thread is found by name and joined for at most 10 s, so the file check runs
        // only after the worker has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(10000);
            }
        }
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadEndsInNoError() {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        // Taken before the cancel, so that the cancel's own intent is the next FileDownloader
        // intent in the queue.
        Intent download = started(FileDownloader.class);
        service.cancelDownload(url);

        // Nothing runs when the cancel comes, so it waits in the queue behind the download.
        run(FileDownloader.class, download);
        // The cancel runs after the download has completed and finds nothing to stop; it must
        // neither send ERROR nor change the DOWNLOADED state.
        run(FileDownloader.class, started(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heardActions());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        download(service, url);
        String path = service.getCachedPath(url);
        heard.clear();

        service.onStartCommand(cacheIntent("DELETE", url), 0, 2);
        // No started service is run here; the test idles until the DELETED broadcast arrives.
        idleUntil(() -> !heard.isEmpty());

        assertEquals(List.of("DELETED"), heardActions());
        assertEquals(path, heard.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // The entry stays known after the delete but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheIsReadBackByAFreshService() {
        AudioCacheService first = startCacheService();
        first.changeCurrentFile("saved_cache.dat");
        first.setEntrySizeAndState("http://host/a.mp3", 42, CacheItem.CacheState.DOWNLOADED);
        first.setEntryFlag("http://host/a.mp3", true);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // started() drops the loader intent that changeCurrentFile queued, so only the saver runs.
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertEquals(List.of("SAVED"), heardActions());

        // A new process: nothing registered, the map comes from the file alone. Choosing the
        // current file loads it.
        controllers.remove(0).destroy();
        // registerCache is called on the class, so its state outlives the destroyed service.
        // Passing null leaves the second service nothing in memory for this file.
        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService second = startCacheService();
        second.changeCurrentFile("saved_cache.dat");
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));

        // heard was not cleared, so the first service's SAVED broadcast still comes before LOADED.
        assertEquals(List.of("SAVED", "LOADED"), heardActions());
        CacheItem item = second.getCacheItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.size);
        assertTrue(item.cached);
    }

    @Test
    public void mergeCacheFileMergesAnotherScreensCacheAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setState("http://host/other.mp3", CacheItem.CacheState.DOWNLOADED);
        // Writes the other file directly with AudioCacheMap.save and a fresh CancelFlag, the way
        // another screen's cache would be left on disk.
        other.save(app, "other_screen_cache.dat", new CancelFlag());
        AudioCacheService service = startCacheService();
        service.changeCurrentFile("merged_cache.dat");
        service.setEntryState("http://host/mine.mp3", CacheItem.CacheState.READY);

        // This queues a second loader behind the one that changeCurrentFile queued; the test drops
        // the first and runs the merge load.
        service.mergeCacheFile("other_screen_cache.dat");
        started(AudioCacheLoader.class); // the load of merged_cache.dat itself
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));

        assertTrue(service.isKnown("http://host/other.mp3"));
        assertTrue(service.isKnown("http://host/mine.mp3"));
        File otherFile = app.getFileStreamPath("other_screen_cache.dat");
        // The merged file is deleted after the load completes, so the test polls for it.
        idleUntil(() -> !otherFile.exists());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsMarkedThere() throws IOException {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        service.changeCurrentFile("first_cache.dat");
        service.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        // started() also drops the loader intent that was queued when first_cache.dat was chosen.
        Intent download = started(FileDownloader.class);
        service.changeCurrentFile("second_cache.dat");
        // Runs the save queued by the switch of files before the download finishes.
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));

        run(FileDownloader.class, download);
        // The download completed under a file that is no longer current, and this queued updater
        // writes the result into that file.
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));

        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CancelFlag());
        String path = first.getPath(url);
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The current map never learned about the URL.
        assertFalse(service.isKnown(url));
        // The last broadcast is taken, because the save produced broadcasts earlier.
        Intent downloaded = heard.get(heard.size() - 1);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadKnownToBothCacheFilesIsMarkedInBothAndAutoplaysOnce() throws IOException {
        AudioCacheService service = startCacheService();
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.changeCurrentFile("first_cache.dat");
        service.onStartCommand(cacheIntent("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        Intent download = started(FileDownloader.class);
        service.changeCurrentFile("second_cache.dat");
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        // Makes the URL known to the current map as well, so the completed download must mark it
        // in both files.
        service.setEntryState(url, CacheItem.CacheState.READY);

        run(FileDownloader.class, download);
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CancelFlag());
        assertTrue(first.isCached(url));
        // Although two maps are marked, the autoplay broadcast must be sent exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "test.PLAY".equals(intent.getAction())).count());
    }
}
