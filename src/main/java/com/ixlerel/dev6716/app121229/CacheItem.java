/*
 * Holds the public mutable fields for one cached audio entry; a new instance has an empty name,
 * size zero, cached false and state NONE.
 */
package com.ixlerel.dev6716.app121229;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the map's directory, its size, the
 * downloaded flag and the entry's state.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to READY) and the playback marks the screens put on a row (PLAYING
     * to STREAMING).
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String fileName = "";
    public int size;
    public boolean cached;
    public CacheState state = CacheState.NONE;

    /**
     * A fresh entry standing for an address the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
