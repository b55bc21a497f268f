/*
 * Holds one track's cache record as plain public fields that cache users read and set directly. A
 * single shared instance stands for a track that is absent.
 */
package com.mivorio.dev130378.app146353;

/**
 * What the audio cache knows of one track: its state, whether its downloaded file is kept, and
 * where that file is.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        READY,
        ERROR,
        CANCELLED
    }

    /**
     * Every caller of empty() gets this same object, so its fields must not be set.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new item starts in NONE, not preserved, with progress zero.
     */
    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean preserved;
    /** The path of the downloaded file, or null before a download. */
    public String fileName;
    /** How far the track has been played or fetched. */
    public int progress;

    /** The shared item that stands for "not in the cache"; compared by reference. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
