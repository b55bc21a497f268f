/*
 * Tests the website screen through the WebView's shadow. It covers the page loaded from the assets
 * and how the WebViewClient sends links to the WebView or to other apps. It also covers the chrome
 * and download callbacks, the menu, and back and rotation handling. Every test opens the screen
 * from the home list and keeps its WebView and client. follow acts as a tap on a link: it asserts
 * the client took the link from the WebView and returns whatever activity that started.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private ActivityController<Website86699> controller;
    private Website86699 screen;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openFromHome() {
        controller = Screens.open(Website86699.class, "Website");
        screen = controller.get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** The pages the WebView went through, as its history records them. */
    private void visit(String... urls) {
        // Pushed in order, so the last URL is the current page and the earlier ones are what
        // goBack reaches.
        for (String url : urls) shadowOf(webView).pushEntryToHistory(url);
    }

    private Intent follow(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        // May be null when the link started nothing, as in appLinksOpenTheAppsScreens.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageFromTheAssets() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(screen.getString(R.string.Website86699_webview_content), url);
        try (InputStream page = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void webLinksAndUnknownSchemesLoadInTheWebView() {
        // false means the WebView loads the URL itself: web addresses, relative pages and schemes
        // the screen does not handle.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "page2.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "foo:bar"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void otherLinksGoToOtherApps() {
        String[][] links = {
                {"mailto:radio@example.org", Intent.ACTION_VIEW, "mailto:radio@example.org"},
                {"tel://+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            Intent intent = follow(link[0]);
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], Uri.parse(link[2]), intent.getData());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. Each link therefore fails, and a toast that depends on the kind of
        // link is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow("mailto:radio@example.org");
        assertEquals(screen.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        follow("geo:0,0");
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        follow("sms:1");
        // sms has no message of its own and gets the general one.
        assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksOpenTheAppsScreens() {
        // A link in the app's own scheme names a screen class. HomeActivity opens; an unknown name
        // starts nothing and shows failed_to_open_url with the link.
        Intent intent = follow("mivorio:HomeActivity");
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(follow("mivorio:NoSuchScreen"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio:NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankPageReplaysTheLastDispatchedLink() {
        follow("tel:123");
        // Following about:blank is expected to start the last dispatched intent again, here the
        // dial of tel:123.
        Intent replay = follow("about:blank");
        assertEquals(Intent.ACTION_DIAL, replay.getAction());
        assertEquals(Uri.parse("tel:123"), replay.getData());
    }

    @Test
    public void theLocationPromptIsAnsweredWithoutAsking() {
        // Starts true, so the assertFalse below passes only if invoke ran with allow set to false.
        final boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        // Geolocation is switched off for this screen, so the prompt is denied and no
        // permission is asked for.
        assertFalse(answer[0]);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertFalse(Manifest.permission.ACCESS_FINE_LOCATION.isEmpty());
    }

    @Test
    public void aDownloadGoesToAnAppForItsType() {
        String url = "https://www.example.org/schedule.pdf";
        // The arguments are the URL, a user agent, an empty content disposition, the MIME type and
        // a content length of 10.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void refreshReloadsThePage() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Exactly one reload per menu click.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        visit("file:///android_asset/Website86699/index.html", "file:///android_asset/Website86699/page2.html");
        // With two pages in history, the first back press goes back one page and is consumed.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The history now has no earlier page, so this back press, sent down then up as the system
        // does, finishes the screen without another goBack.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePageSurvivesARotation() {
        visit("file:///android_asset/Website86699/index.html", "file:///android_asset/Website86699/page2.html");
        // recreate saves the state, destroys the activity and builds a new one from that state, so
        // the WebView below is a new object.
        controller.recreate();
        WebView restored = (WebView) controller.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website86699/page2.html",
                restored.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void upGoesHome() {
        // The Up button starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
