/*
 * The outcomes a track-info task can report, plus the constants that tell onNotSupported where the
 * unreadable file came from.
 */
package com.ixlerel.dev6716.app121229;

/**
 * The outcomes of a FileInfoTask or AssetInfoTask, called on the main thread.
 */
public interface LoadTaskListener {

    /** fileType values: where the file that could not be read came from. */
    int FILE_REMOTE = 1;
    int FILE_LOCAL = 2;
    int FILE_ASSET = 3;

    /** title is the title tag ("" when none); description joins the artist, album and year tags present. */
    void onSuccess(String title, String description);

    void onNotSupported(int fileType);

    /** A missing local file, or a remote address that answers 404 or cannot be reached. */
    void on404();
}
