/*
 * Static holder that cannot be instantiated. The player screen calls getPlayerMode in onStart and
 * always gets STREAM, whatever context it passes.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are streamed: that is the one mode this app has. */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
