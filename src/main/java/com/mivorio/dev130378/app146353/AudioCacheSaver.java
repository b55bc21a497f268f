/*
 * Writes the in-memory cache map for a file name on a worker thread while holding a foreground
 * notification, so the write can finish after the screens are gone. Each request looks the map up
 * in AudioCacheService when it is handled, writes it with writeFile and answers SAVED, CANCELLED
 * or ERROR by local broadcast. AudioCacheUpdater also uses notification and writeFile.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService.getCache holds for a cache file name to that
 * file in the app's private storage. It is started as a foreground service. Every reply carries
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146353.extra.FILENAME",
            BROADCAST_SAVED = "com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.SAVED",
            BROADCAST_CANCELLED = "com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.mivorio.dev130378.app146353.AudioCacheSaver.broadcast.ERROR";

    /** Set when the service is destroyed before a save is written; nothing is written then. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's foreground services show while they write a cache file, on
     * the "audio_cache" channel that AudioCacheService makes.
     */
    static Notification notification(Context context) {
        // The channel id has to name a channel that exists, since on API 26 and later a
        // notification posted to an unknown channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes map to the private file filename. */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, so the file holds only this write. The
        // stream is closed whether or not write throws.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, meets the rule that a
        // service started as a foreground service must call startForeground promptly. It shares
        // this notification id with AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Cancellation is checked before the map is, so a destroyed service reports CANCELLED even
        // for an unknown file name.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map == null) {
            // With no map registered under the name there is nothing to save, and this is reported
            // as ERROR instead of writing an empty file.
            action = BROADCAST_ERROR;
        } else {
            try {
                writeFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
