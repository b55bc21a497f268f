package com.mivorio.dev130378.app146353;

import android.net.Uri;

/**
 * Tests and display forms for the links a page opens.
 */
final class UriUtils {
    /** The scheme of a link to one of the app's own screens, as in "mivorio:Radio3361". */
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a reader sees it, with its escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme and trailing slash: "http://example.com/" is "example.com". */
    static String formatWebAddress(String address) {
        String result = address.replaceFirst("(?i)^https?://", "");
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** A tel: link the dialer takes: "tel://123" becomes "tel:123". */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }
}
