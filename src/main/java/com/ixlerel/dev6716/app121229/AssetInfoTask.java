/*
 * Background task that points a MediaMetadataRetriever at the byte range of an asset descriptor
 * and leaves tag reading to FileInfoTask.readTags. The Runnable it returns reports the result to
 * the listener.
 */
package com.ixlerel.dev6716.app121229;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset, from the descriptor the screen
 * opened; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {

    private final LoadTaskListener listener;

    public AssetInfoTask(LoadTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor covers a slice of the app's
            // package file, not a whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever, listener);
        } catch (RuntimeException e) {
            // A source the retriever rejects is reported as not supported for an asset, rather
            // than as an error.
            return () -> listener.onNotSupported(LoadTaskListener.FILE_ASSET);
        } finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
