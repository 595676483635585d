/*
 * Fixes at build time whether tracks go into the audio cache and whether queued downloads restart.
 * The private constructor means the class is used only through its static methods.
 */
package com.ixlerel.dev6716.app121229;

/**
 * The audio cache settings the app was built with.
 */
public final class CachePrefs {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CachePrefs() {
    }

    /**
     * Whether tracks may be downloaded into the cache and cached files be played.
     */
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * Whether downloads left QUEUED are started again when a screen syncs with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
