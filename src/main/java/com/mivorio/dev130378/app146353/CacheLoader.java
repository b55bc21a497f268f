/*
 * Declares the write side of the audio cache, keyed by track uri, and a listener type for reports
 * of state changes.
 */
package com.mivorio.dev130378.app146353;

/**
 * What the audio cache lets its users change in a track's record: its state and its progress.
 * AudioCacheService implements it; the key is the track's uri.
 */
public interface CacheLoader {

    /** Told each time a track's cache state is set. */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);
}
