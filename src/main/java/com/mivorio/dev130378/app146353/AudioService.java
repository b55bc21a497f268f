package com.mivorio.dev130378.app146353;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background for the player screens.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
