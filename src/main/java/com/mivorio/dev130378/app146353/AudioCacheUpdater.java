/*
 * Applies one finished download to a cache file on a worker thread under a foreground
 * notification. It uses the live map when AudioCacheService holds one, else the file's contents,
 * else a new empty map. It then marks the key and writes the whole map back. The reply copies
 * every extra of the request, so the receiver can carry on, for example with autoplay, without
 * keeping its own state.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for, when that file is no longer
 * AudioCacheService's current one: the record of KEY becomes DOWNLOADED and preserved, with its
 * file at PATH. The map in memory for the file is changed if there is one; otherwise the file is
 * read. The map is then written back. It is started as a foreground service. Its replies carry
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev130378.app146353.extra.AUDIO_CACHE_FILENAME",
            EXTRA_KEY = "com.mivorio.dev130378.app146353.extra.KEY",
            EXTRA_PATH = "com.mivorio.dev130378.app146353.extra.PATH",
            BROADCAST_SAVED = "com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.SAVED",
            BROADCAST_CANCELLED = "com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev130378.app146353.AudioCacheUpdater.broadcast.ERROR";

    /** Set when the service is destroyed before an update is written; nothing is written then. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;

        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.readFile(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                // setTempPath comes first, so a different earlier file of the key is handed for
                // deletion before the record is marked. The status change comes last, so any
                // status listener sees a complete record.
                map.setTempPath(key, path);
                map.setPreserved(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, map);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra, including the cache file name, key and path, which the
        // reply would otherwise lack.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
