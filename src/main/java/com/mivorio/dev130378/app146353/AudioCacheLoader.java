/*
 * Loads a cache map on a worker thread, one request at a time, and answers with a local broadcast.
 * LOADED follows the hand-over to AudioCacheService.putCache, FILE_NOT_FOUND means the file is
 * absent, CANCELLED means the service was destroyed during the read, and ERROR means an I/O
 * failure. The request's MERGE_AND_DELETE flag comes back unchanged, so the receiver decides what
 * to do with the loaded map.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private storage into an AudioCacheMap for AudioCacheService.
 * The map is registered with AudioCacheService.putCache before LOADED is sent, since the service
 * takes it from there. Every reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.mivorio.dev130378.app146353.extra.MERGE_AND_DELETE",
            BROADCAST_LOADED = "com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.LOADED",
            BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            BROADCAST_CANCELLED = "com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev130378.app146353.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is destroyed during a load; the map read is then dropped. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // This field is written on the main thread and read on the worker thread, hence volatile.
        // It is set before super.onDestroy quits the worker, so a read still running sees it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        try {
            AudioCacheMap map = readFile(this, filename);
            if (map == null) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                // Registering before the broadcast lets a receiver of LOADED fetch the map by
                // FILENAME at once.
                AudioCacheService.putCache(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map a cache file of the app's private storage holds, or null when there is no such file. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // A missing file returns null instead of throwing, and onHandleIntent reports that as
        // FILE_NOT_FOUND. Read errors still throw and become ERROR.
        if (!file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
