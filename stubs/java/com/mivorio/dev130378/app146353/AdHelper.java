/*
 * Each method ignores its arguments and returns at once.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the ad
 * layout as it is.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Called when a screen comes back from the background; with no ad there is nothing to renew. */
    static void refresh() {
    }

    static void showAds(Activity activity, LinearLayout layout, AdConfig.Placement placement, boolean show) {
    }
}
