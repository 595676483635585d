package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs an audio player screen with Robolectric as a person would meet it: the screens' remote
 * addresses served on 127.0.0.1:8089, the real AudioService bound, and every service the screen
 * starts (AudioService, the playlist manager, SetRingtoneService) run in turn.
 */
class ScreenDriver
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    private final ServiceController<AudioService> audioController;
    /**
     * Every screen that open built, so stop can destroy those still alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** The line /7.html shows: a SHOUTcast status line, or anything else for a bad page. */
    volatile String statusLine = "3,1,10,100,5,128,Some Song";
    /**
     * Request counts for /7.html and /playlist.m3u; atomic because the server's thread increments
     * them while the test thread reads them.
     */
    final AtomicInteger statusFetches = new AtomicInteger();
    final AtomicInteger playlistFetches = new AtomicInteger();
    private final HttpServer server;

    ScreenDriver() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path, such as /stream or /remote.mp3, gets the body "audio".
            String body = "audio";
            if (path.equals("/7.html")) {
                statusFetches.incrementAndGet();
                body = "<html><body>" + statusLine + "</body></html>";
            } else if (path.equals("/playlist.m3u")) {
                // Each fetch numbers the second title anew: the first fetch lists "Song 1" and the
                // next "Song 2", so a test can tell a reload from a kept list.
                body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:8089/stream\n#EXTINF:42,Song "
                        + playlistFetches.incrementAndGet() + "\nhttp://127.0.0.1:8089/remote.mp3\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Every track plays for a minute; a bundled track's descriptor is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // bindService to AudioService now returns this one instance's binder, so the screens and
        // the test talk to the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /** Ends the screens and the service, so that none of them hears the next test's broadcasts. */
    void stop()
    {
        for (ActivityController<?> screen : opened) {
            // Screens a test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The screens go first, then the service, then the server.
        audioController.destroy();
        server.stop(0);
    }

    /** Creates, starts and shows the screen, then lets it load its playlist. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        pump();
        return controller;
    }

    /** Runs what the main thread has due and the services started meanwhile, until all is done. */
    void pump()
    {
        for (Intent intent; ; ) {
            // Each round advances the main looper's clock by 20 ms and runs what falls due; the
            // loop ends the first time no start is pending, so work posted further ahead waits for
            // a later pump.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // getNextStartedService takes the intent off the recorded queue, so each start runs
            // once.
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            run(intent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(Intent intent)
    {
        Class<?> service;
        try {
            // The service class is read from the intent's explicit component.
            service = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (service == AudioService.class) {
            // The bound instance handles the start, so its state stays the one the screens see;
            // flags 0 and start id 1 are passed every time.
            audio.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(service)) {
            // Other IntentServices get a fresh instance per intent, run on this thread; starts of
            // any other kind are dropped.
            Robolectric.buildIntentService((Class) service, intent).create().handleIntent();
        }
    }

    /** Pumps until the condition holds: background tasks (track info, playlists) take real time. */
    void waitFor(BooleanSupplier condition)
    {
        // Allows up to ten seconds of real time, with a pump and a check about every 20 ms;
        // running out fails the test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
