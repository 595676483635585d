/*
 * Tests SetRingtoneService by running it on the test thread for one intent at a time and checking
 * what it leaves behind. setUp mounts external storage and registers MediaProvider under the
 * "media" authority, so the service's inserts land in its lists; it also records the action of
 * every local broadcast the service sends. run packs an AudioItem, a folder and a sound type into
 * an intent under the service's extra names. assertSet then compares the n-th inserted row, its
 * copied file and the n-th broadcast, so rows and broadcasts must arrive in the order the test
 * runs the service.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Set as ringtone / notification / alarm sound through SetRingtoneService, with a stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Action and extra names all share this prefix.
     */
    private static final String PREFIX = "com.ixlerel.dev6716.app121229.SetRingtoneService.";
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    private MediaProvider media;

    /** The media store: keeps the inserted rows, each under a new id. */
    public static class MediaProvider extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Ids start at 1 and follow insertion order: the first insert returns the given uri
            // with /1 appended, and row i of rows has its uri at uris.get(i).
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(uris.size() - 1);
        }
        /**
         * Nothing is ever deleted, queried or updated: these operations return 0 or null.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create("media") registers the provider under the authority that MediaStore uris use, so
        // the service's ContentResolver inserts reach this instance.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter lists the default category so that broadcasts whose intents carry it still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the action is kept; assertSet looks it up by row number.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void run(String uri, AudioItem.TrackType trackType, String folder, int type)
    {
        // The item's first argument, "Silence", is what assertSet expects as the row's TITLE.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Silence", null, uri, null, null, null, trackType))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the rows and files exist when
        // run returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    /** The copied file, its media-store row and the default sound, for each sound type. */
    private void assertSet(int type, int row, String directory, byte[] bytes) throws Exception
    {
        // Types 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
        // the default for the type must be the very uri that the row's insert returned.
        assertEquals(media.uris.get(row), RingtoneManager.getActualDefaultRingtoneUri(context, type));
        ContentValues values = media.rows.get(row);
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals("Silence", values.getAsString(MediaStore.MediaColumns.TITLE));
        // Exactly one of the three flags is true: the one that matches the type.
        assertEquals(type == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == 4, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(row));
    }

    @Test
    public void setsEachDefaultSoundToTheCopiedAsset() throws Exception
    {
        byte[] asset;
        try (InputStream in = context.getAssets().open("silence_1.wav")) {
            asset = in.readAllBytes();
        }
        // Iteration i sets types[i] and must produce row i and broadcast i; for example, i = 1
        // sets the notification sound and expects the second row, a file in the Notifications
        // directory and the second broadcast.
        int[] types = {1, 2, 4};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // The folder is null for the ringtone and empty for the other two; in both cases the
            // file is expected in the type's public directory.
            run("silence_1.wav", AudioItem.TrackType.ASSET, i == 0 ? null : "", types[i]);
            assertSet(types[i], i, directories[i], asset);
        }
    }

    @Test
    public void setsARemoteFile() throws Exception
    {
        byte[] body = "not really a sound".getBytes();
        // Port 0 takes any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A FILE item with an http uri is downloaded; the server is stopped before the checks,
            // so the copy must already be complete.
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", AudioItem.TrackType.FILE, null, 2);
        } finally {
            server.stop(0);
        }
        assertSet(2, 0, Environment.DIRECTORY_NOTIFICATIONS, body);
    }

    @Test
    public void missingAssetIsAnError()
    {
        // Even with a folder given, an asset that can't be opened ends in a single ERROR broadcast
        // and no inserted row.
        run("no_such.wav", AudioItem.TrackType.ASSET, "missing", 4);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertTrue(media.rows.isEmpty());
    }
}
