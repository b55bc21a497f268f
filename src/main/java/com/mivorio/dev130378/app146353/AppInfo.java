/*
 * Reads the app's label and theme from its ApplicationInfo. getAppNameResId gives a resource id
 * that getAppName turns into text, and getAppName uses the package manager's label when that id is
 * 0.
 */
package com.mivorio.dev130378.app146353;

import android.content.Context;

/**
 * Facts about the app that the screens show or keep.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The token getAppName takes: the string resource of the app's label, 0 when it has none. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's display name, from the label resource getAppNameResId gave or from the manifest. */
    static String getAppName(Context context, int token) {
        // A nonzero token goes through getString, so the current locale applies. A 0 token means
        // the label is a literal string, which loadLabel returns.
        return token != 0 ? context.getString(token)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme the app's manifest gives, as a resource id; 0 when it gives none. */
    static int getThemeCode(Context context) {
        return context.getApplicationInfo().theme;
    }
}
