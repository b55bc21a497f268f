package com.mivorio.dev130378.app146353;

import android.content.Context;

/**
 * Facts about the app that the screens show or keep.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The theme the app's manifest gives, as a resource id; 0 when it gives none. */
    static int getThemeCode(Context context) {
        return context.getApplicationInfo().theme;
    }
}
