/*
 * Hosts a WebView that shows a page chosen in onCreate: an asset page named by an intent extra,
 * otherwise the saved WebView state, otherwise a default content URL. UrlClient decides for each
 * navigation whether the WebView loads the URI or an Intent hands it to another app, and records
 * it in lastUrl so a later about:blank can replay it. ChromeClient answers geolocation prompts,
 * and when it must ask for runtime permission it parks the callback and origin in fields until
 * onRequestPermissionsResult settles them. pageLoading and refreshItem tie page start and finish
 * to the refresh menu indicator. onCreate creates the CookieSyncManager and wires the WebView,
 * which the page and lifecycle callbacks then use.
 */
package com.mivorio.dev130378.app146353;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website86699 extends MivorioActivity {
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from AppInfo only while it
	 * still holds -1.
	 */
	int themeCode = -1;
	WebView webView;

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult grants the site
	 * location only if every entry in the result comes back granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
	        Manifest.permission.ACCESS_FINE_LOCATION,
		    Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Request code that lets onRequestPermissionsResult pick out location results from other
	 * permission requests.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_ID = 1;
	
	/**
	 * Shared by all instances of this activity; isParentReachable asks it about the "material"
	 * key.
	 */
	private static ParentChecker helper = new ParentChecker();
	private int pendingState = -1;
	/**
	 * When false, sms and smsto links go through openExternalUri and other unmatched URIs reach
	 * the final branch of handleUrl. When true, sms links skip their own branch and are converted
	 * and dispatched with all other non-web URIs.
	 */
	private boolean useCustomIntents = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created while a page is still
	 * loading can show the indicator at once.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, ChromeClient denies every geolocation prompt and onCreate leaves the WebView
	 * geolocation setting untouched.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	// Geolocation callback
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Set together with pendingGeoCallback, and both must be non-null for
	 * onRequestPermissionsResult to answer the site.
	 */
	private String pendingGeoOrigin = null;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website86699_activity_title);
    }
	protected String getActivityTypeForAnalytics() { return "Website"; }

	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	protected boolean isDetailActivity() { return false; }

	// Attempt to call a WebView lifecycle method using reflection
	private void invokeWebViewMethod(String name) {
		// Looks up a public no-argument WebView method by name and calls it; a missing method or
		// one that throws is ignored, so the call simply has no effect.
		if (webView == null)
			return;
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException ex) {
			// NOP
		} catch (IllegalAccessException ex) {
			// NOP
		} catch (InvocationTargetException ex) {
			// NOP
		}
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any other request code, or a result that arrives with no parked callback, is passed to
		// the superclass.
		if (requestCode == LOCATION_PERMISSION_REQUEST_ID && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			// An empty result, such as a cancelled request, leaves allowed false; {GRANTED,
			// DENIED} also gives false because every entry must be granted.
			if (grantResults.length > 0) {
				allowed = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			// The final false asks the WebView not to remember the decision, so the site is
			// prompted again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			// Clearing both fields keeps a later result with the same request code from answering
			// an old prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class ChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website86699.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website86699.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We are allowed access
					callback.invoke(origin, true, false);
				} else {
					// We don't have permission, but may be able to request it
					pendingGeoCallback = callback;
					// Parked before asking, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners below.
					pendingGeoOrigin = origin;
					// Android reports a rationale when the user denied the permission earlier, so
					// an explanation dialog is shown first; otherwise the system request is made
					// directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website86699.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website86699.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Explain why the permission is needed before asking again
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the system request, whose answer comes back through
								// onRequestPermissionsResult; Cancel denies the site at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website86699.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_ID);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or a touch outside it counts as a
						// denial.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website86699.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Website86699.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_ID);
					}
				}
			} else {
				// Geolocation is disabled, so deny the request
				callback.invoke(origin, false, false);
			}
		}
	}
	
    private final class UrlClient extends WebViewClient {
    	String lastUrl = "";

		/**
		 * Starts an Intent with the given action; any failure makes it return false, and a toast
		 * shows only when messageID is not 0. lastUrl is set first, so even a failed launch is
		 * remembered for the about:blank replay.
		 */
		private boolean launchIntent(String action, Uri uri, int messageID) {
			boolean result = true;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				result = false;
				if (messageID != 0) {
					Toast.makeText(getApplicationContext(), messageID, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		/**
		 * IntentHelper builds the Intent from the URI together with its original scheme, and any
		 * failure shows the generic no-app toast.
		 */
		private boolean openExternalUri(Uri uri, String originalScheme) {
			boolean result = true;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalScheme);
				startActivity(intent);
			} catch (Exception e) {
				result = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result;
		}
		
		// Shared handling for both shouldOverrideUrlLoading variants.
		// Returns true when the WebView should not load the URI itself.
		private boolean handleUrl(WebView view, Uri uri) {
			boolean handled = false;

			// Branches are tried in order: app links, then the fixed schemes, then the
			// custom-intent path, then the default path. A tel link is therefore always dialled
			// whatever useCustomIntents says.
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			// App links count as handled even when opening them fails, so the WebView never tries
			// to load them.
			if (UriUtils.isAppLink(uri)) {
				// Let the app open its own link
				if (!IntentHelper.openAppLink(Website86699.this, uri)) {
					// The link could not be opened.  Display a warning.
					String failureMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), failureMsg, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				handled = true;
			} else if ("tel".equals(scheme)) {
				// Try to dial the number
				launchIntent(Intent.ACTION_DIAL, UriIntentFactory.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				handled = true;
			} else if (!useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Try to send the SMS
				openExternalUri(UriIntentFactory.build(uri, 5432), scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				// Try to launch the Email client
				launchIntent(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				// Try to launch the map application
				launchIntent(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				// Try to launch the market app
				launchIntent(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Try to launch the YouTube app
				launchIntent(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
				handled = true;
			} else if (useCustomIntents) {
				// Let the WebView load web URIs; convert anything else and hand it to another app
				Uri convertedUri = null;
				String convertedUrl = null;
				try {
					// Web URIs stay inside the WebView; only other schemes are converted and
					// dispatched.
					if (UriUtils.isWebUri(uri)) {
						handled = false;
						lastUrl = urlStr;
					} else {
						// An exception from convert or toString jumps to the outer catch, where
						// convertedUri is still null and the message names the original URI.
						convertedUri = UriIntentFactory.convert(uri);
						convertedUrl = convertedUri.toString();
						try {
							// Open the URI
							IntentHelper.openUrl(view.getContext(), convertedUrl);
						} catch (android.content.ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = convertedUrl;
						// URI was dispatched (or failed to dispatch).  In either case, it was handled
						handled = true;
					}
				} catch (Exception e) {
					// Failed to launch.  Show warning.
					if (UriUtils.isWebUri(uri)) {
						// The failure message names the best URI known: the web address, else the
						// converted URI, else the original. The URI still counts as handled.
						String failureMsg = getString(R.string.failed_to_open_url, UriUtils.formatWebAddress(UriUtils.toDisplayString(uri)));
						Toast.makeText(getApplicationContext(), failureMsg, Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					} else if (convertedUri != null) {
						String failureMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri));
						Toast.makeText(getApplicationContext(), failureMsg, Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl;
					} else {
						String failureMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						Toast.makeText(getApplicationContext(), failureMsg, Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					}
					handled = true;
				}
			} else {
				// Only this exact asset path is let through; any other file URL falls to the final
				// else, which also lets it load.
				if ("file:///android_asset/webkit/".equals(urlStr)) {
					// Let the WebView load this asset path
					handled = false;
				} else if ("about:blank".equalsIgnoreCase(urlStr)) {
					// Handle the last URL again if it had one of the schemes dispatched above, otherwise reload it
					boolean lastUrlAlreadySeen = false;
					// If a tel:123 dial was just dispatched, lastUrl is "tel:123", so the
					// following about:blank re-dispatches the dial. If lastUrl holds an http page,
					// that page is loaded again instead.
					Uri lastUrlParsed = Uri.parse(lastUrl);
					if (lastUrlParsed != null) {
						String lastUrlScheme = lastUrlParsed.getScheme();
						lastUrlAlreadySeen = ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme)
									|| "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme)
									|| "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
									|| "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme));
					}
					if (lastUrlAlreadySeen) {
						// The replay goes back through handleUrl, so it follows the same scheme
						// rules as the first dispatch.
						handleUrl(view, lastUrlParsed);
					} else {
						view.loadUrl(lastUrl);
					}
					handled = true;
				} else {
					// Anything else we allow the WebView to handle
					handled = false;
					lastUrl = urlStr;
				}
			}
			return handled;
		}

		@Override
    	public void onLoadResource(WebView view, String url) {
    	}
    
        @Override
        public void onPageFinished (WebView view, String url) {
        	// Ends the loading state, collapses the refresh indicator if the menu exists, and
        	// flushes cookies to storage.
        	pageLoading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
			CookieSyncManager.getInstance().sync();
        }
    
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// Sets the flag before showRefreshing so onCreateOptionsMenu can restore the indicator
    		// if the menu is built mid-load.
    		pageLoading = true;
			showRefreshing();
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
    
    	//
    	// Implements shouldOverrideUrlLoading for APIs < 24
    	//
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
			// A null or empty URL is blocked from loading, but it still replaces lastUrl.
			if (urlStr == null || urlStr.equals("")) {
				lastUrl = urlStr;
				return true;
			} else {
				return handleUrl(view, Uri.parse(urlStr));
			}
        }
    
        //
        // shouldOverrideUrlLoading for API 24+
        //
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// On API 24 and later the request URI goes straight to the shared logic, so both
        	// variants behave the same.
        	return handleUrl(view, request.getUrl());
        }
    }
    
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks it for null first.
     */
    MenuItem refreshItem;

    /**
     * The expanded action view of the refresh item serves as the loading indicator.
     */
    protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
    }

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (themeCode == -1) {
			themeCode = AppInfo.getThemeCode(this);
		}

		setToolbarTitle(R.string.Website86699_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);
		
        // Relies on the webview_main layout from setContentView containing webView1.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases in the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, secure pages may load some insecure content and third-party
		// cookies are accepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom by gesture stays available, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Each download is first offered as a view Intent with its MIME type; if no app handles
		// it, the URL is opened without the type, and a toast shows only when that also fails.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// Failed to find an app to view that type, so try to open it anyway
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		
		String panelDef = "";
		Intent intent = getIntent();
		if (intent != null) {
			panelDef = intent.getStringExtra("com.mivorio.dev130378.app146353.NAVIGATION_PAGE"); 
		}
		
		if (panelDef == null || panelDef.equals("")) {
			// No page given, so restore web state from savedInstanceState or load the default content
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website86699_webview_content));
			}
		} else {
			// Load from asset folder
			String uriStr = "file:///android_asset/Website" + "86699" + panelDef;
			webView.loadUrl(uriStr);
		}

		LinearLayout advLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Requests content-placement ads in the layout slot; onDelayedAdLoad makes the same call
		// again.
		AdHelper.showAds(this, advLayout, AdConfig.Placement.CONTENT, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout advLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, advLayout, AdConfig.Placement.CONTENT, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater i = getMenuInflater();
		i.inflate(R.menu.webview_options_menu, menu);
		// Captured so the page callbacks can expand and collapse the indicator later.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			// Page is still loading, so show the refresh indicator
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case R.id.refresh:
			if (webView != null) {
				// The event counts as consumed even when there is no WebView to reload.
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Save web state to savedInstanceState
		webView.saveState(out);
	}

    @Override
    protected void onStart() {
    	super.onStart();
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Resumes the WebView and restarts cookie syncing after the superclass resumes; onPause
        // undoes both.
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    protected void setContentView() {
    	// Supplies the layout that onCreate searches for webView1 and contentAdLayout.
    	setContentView(R.layout.webview_main);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history, and only when there is none left does the
        // default handling take the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
