/*
 * Static helpers that turn a link into an intent. SMS links become a send-to intent, and other
 * links go to whichever app views them. App links name a screen class of this package, which is
 * checked against the manifest before it is started.
 */
package com.mivorio.dev130378.app146353;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents for links that leave the page.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /** sms and smsto links open a new message; any other link is viewed. */
    static Intent createIntent(Uri uri, String originalScheme) {
        // The check uses originalScheme, not uri.getScheme(), so a null scheme falls through to
        // VIEW.
        if ("sms".equals(originalScheme) || "smsto".equals(originalScheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's screen that a "mivorio:" link names by its class, as "mivorio:Radio3361" or
     * "mivorio://Radio3361". False when the manifest holds no such screen.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost();
        // A hierarchical uri with no authority, such as "mivorio:/Radio3361", has a null host and
        // ends here with false.
        if (name == null || name.length() == 0) {
            return false;
        }
        // The name is appended to the package name after a dot, so a dotted name reaches a class
        // in a subpackage.
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + name);
        try {
            // The lookup confirms that the manifest declares the screen; without it, startActivity
            // would throw for an unknown class.
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(component));
        return true;
    }

    /** Views the URL in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
