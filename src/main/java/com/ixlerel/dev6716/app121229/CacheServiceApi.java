/*
 * Lists the calls a screen makes on the bound cache service, each keyed by a track's original URL.
 * They look up an entry and its cached path, update its size, flag and state, start or cancel its
 * download, and delete its cached copy.
 */
package com.ixlerel.dev6716.app121229;

import android.app.PendingIntent;

/**
 * What the screens ask of the bound AudioCacheService. Addresses are the tracks' original URLs.
 */
public interface CacheServiceApi {
    void changeCurrentFile(String filename);

    void mergeCacheFile(String filename);

    boolean isKnown(String originalUrl);

    CacheItem getCacheItem(String originalUrl);

    String getCachedPath(String originalUrl);

    void setEntrySize(String originalUrl, int size);

    void setEntryFlag(String originalUrl, boolean status);

    void setEntryState(String originalUrl, CacheItem.CacheState state);

    boolean download(String originalUrl);

    boolean startDownload(String originalUrl, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    void cancelDownload(String originalUrl);

    boolean deleteCache(String originalUrl);
}
