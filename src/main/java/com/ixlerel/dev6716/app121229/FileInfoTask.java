/*
 * Decides from the address whether the file is remote or local, checks that it exists, opens it in
 * a MediaMetadataRetriever and turns its tags into a listener call. LoadTask then runs that call
 * on the main thread. Only the first argument is read.
 */
package com.ixlerel.dev6716.app121229;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote (http or https) file or a local file
 * (a path or a file: address).
 */
public class FileInfoTask extends LoadTask<String> {

    private final LoadTaskListener listener;

    public FileInfoTask(LoadTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        Uri uri = Uri.parse(uris[0]);
        boolean remote = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        String path = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uris[0];
        // Remote files get a HEAD request; a local one must be an existing regular file, so a
        // directory counts as missing.
        if (remote ? !isReachable(uris[0]) : !new File(path).isFile()) {
            return () -> listener.on404();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (remote) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever, listener);
        } catch (RuntimeException e) {
            // A source the retriever cannot open or parse throws a RuntimeException, reported as
            // unsupported along with where the file came from.
            int fileType = remote ? LoadTaskListener.FILE_REMOTE : LoadTaskListener.FILE_LOCAL;
            return () -> listener.onNotSupported(fileType);
        } finally {
            // readTags has already copied the tags into strings, so releasing here does not affect
            // the returned call.
            release(retriever);
        }
    }

    /** False when the address answers 404 or cannot be reached. */
    private static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("HEAD");
                // Only a 404 counts as missing; any other status, even a 500, lets the retriever
                // try the address.
                return connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** The onSuccess call for the tags the retriever, already given its source, finds. */
    static Runnable readTags(MediaMetadataRetriever retriever, final LoadTaskListener listener) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String shownTitle = title != null ? title : "";
        StringBuilder description = new StringBuilder();
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                // The separator goes only between present values, so artist "A", no album and year
                // "2001" give "A - 2001"; blank values are skipped.
                description.append(description.length() > 0 ? " - " : "").append(value.trim());
            }
        }
        final String shownDescription = description.toString();
        return () -> listener.onSuccess(shownTitle, shownDescription);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
