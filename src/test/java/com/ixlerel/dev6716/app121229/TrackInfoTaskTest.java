/*
 * Tests StreamInfoTask and FileInfoTask by running each once against a local HTTP server and
 * recording the listener callback it ends with as one line of text. setUp serves /7.html with
 * whatever status and page the test last set, and /song.mp3 as an empty 200; other paths get the
 * server's 404. run starts the task, waits up to five seconds for its background work, then idles
 * the main looper so the result callback runs, and it requires exactly one callback. As the
 * expected urls show, the stream task is given a stream address and asks for /7.html on the same
 * host.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks against a local HTTP server: a SHOUTcast status page at /7.html and a
 * remote audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Volatile because the test thread sets these and the server's thread reads them on each
     * request.
     */
    private volatile int status;
    private volatile String page;
    private HttpServer server;
    private String base;

    private final StreamInfoHandler streamHandler = new StreamInfoHandler() {
        public void onPostExecuteSuccede(String result, String html, ListenerStats s) {
            // The fields are printed in the column order of the status line, so
            // "3,1,9,100,7,128,Artist, Song" must read back as "stats 3 1 9 100 7 128 Artist,
            // Song", with the title keeping its comma.
            heard.add("stats " + s.currentListeners + " " + s.status + " " + s.peakListeners + " " + s.maxListeners
                    + " " + s.uniqueListeners + " " + s.bitrate + " " + s.getStreamTitle());
        }
        public void onPostExecuteFailed(String url, String badHtml) {
            // Only whether the bad page held "Server is busy" is recorded, not the page itself.
            heard.add("failed " + url + " " + badHtml.contains("Server is busy"));
        }
        public void onJsoupError(String url, int errorCode) {
            heard.add("error " + url + " " + errorCode);
        }
        public void onIllegalArgument(String url) {
            heard.add("illegal " + url);
        }
        public void onParserError() {
            heard.add("parser");
        }
    };

    private final LoadTaskListener fileListener = new LoadTaskListener() {
        public void onSuccess(String title, String description) {
            heard.add(title + " / " + description);
        }
        public void onNotSupported(int fileType) {
            heard.add("not supported " + fileType);
        }
        public void on404() {
            heard.add("404");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // The status is sent as set, so a 404 with a body reaches the task as an HTTP error.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/song.mp3", ex -> {
            // A length of -1 sends no body at all.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String run(LoadTask<String> task, String param) throws Exception {
        heard.clear();
        task.execute(param);
        // get waits only for the background part; the listener callback is posted to the main
        // looper and runs at the idle that follows.
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per run, so a task that reports twice or not at all fails here.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private String fetchStatus(int code, String html) throws Exception {
        status = code;
        page = html;
        return run(new StreamInfoTask(streamHandler), base + "/stream");
    }

    @Test
    public void streamStatusPage() throws Exception {
        assertEquals("stats 3 1 9 100 7 128 Artist, Song",
                fetchStatus(200, "<html><body>3,1,9,100,7,128,Artist, Song</body></html>"));
        assertEquals("failed " + base + "/7.html true",
                fetchStatus(200, "<html><body>Server is busy</body></html>"));
        // The server's 404 comes back as error code 404, together with the status page's url.
        assertEquals("error " + base + "/7.html 404", fetchStatus(404, "gone"));
        // A string that is not a url goes to onIllegalArgument unchanged.
        assertEquals("illegal nonsense", run(new StreamInfoTask(streamHandler), "nonsense"));
    }

    @Test
    public void fileTags() throws Exception {
        String song = base + "/song.mp3";
        // /missing.mp3 has no context on the server, which answers 404, so the task reports on404.
        assertEquals("404", run(new FileInfoTask(fileListener), base + "/missing.mp3"));
        // The metadata is keyed by the data source built from the same url, so the retriever
        // shadow returns these three tags; the task joins them as title, then "artist - year".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Song / Artist - 2001", run(new FileInfoTask(fileListener), song));
        // From now on, setting this source throws IllegalArgumentException, and the task reports a
        // remote file that is not supported.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song), new IllegalArgumentException());
        assertEquals("not supported " + LoadTaskListener.FILE_REMOTE, run(new FileInfoTask(fileListener), song));
    }
}
