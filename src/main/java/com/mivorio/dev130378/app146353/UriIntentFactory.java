package com.mivorio.dev130378.app146353;

import android.net.Uri;

/**
 * Gives the URI that another app is started with for a link the page opens.
 */
final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The URI to start the other app with. The code tells which kind of app the caller wants;
     * every kind takes the link as it is.
     */
    static Uri build(Uri uri, int code) {
        return uri;
    }

    /** The URI another app takes for a link the page does not load itself: the link as it is. */
    static Uri convert(Uri uri) {
        return uri;
    }
}
