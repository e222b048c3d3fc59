/*
 * Shows a web page in a WebView inside this activity. The first page comes from one of three
 * sources: a navigation extra appended to a bundled asset path, a WebView state restored after
 * recreation, or a string resource used as the URL. PageClient decides for each link whether the
 * WebView loads it or whether it goes to another app through an intent, and it remembers the last
 * handled URL so that an about:blank navigation can be redirected. ChromeClient sets the database
 * quota and answers geolocation prompts, storing the pending WebView callback and origin in
 * activity fields until onRequestPermissionsResult answers them. The loading flag links page
 * callbacks to the refresh menu item.
 */
package velsazo.insurance.faqoflam.net;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Custompage826040 extends AndromoActivity {

	/**
	 * Static, so one helper is shared by every instance; isParentReachable delegates to it with
	 * the fixed "material" argument.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    MenuItem refreshItem;
	WebView webView;
	/**
	 * The value -1 means no mode has been resolved yet; onCreate fills it from ThemeResolver only
	 * while it is still -1.
	 */
	int pageMode = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826040_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (pageMode == -1) {
			pageMode = ThemeResolver.resolve(this);
		}
        setToolbarTitle(R.string.Custompage826040_activity_title);
		// CookieSyncManager.getInstance is called later in onResume, onPause and onPageFinished,
		// so the instance must be created here, before any of those callbacks run.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		// Field initializers run before onCreate, so geolocationEnabled and zoomEnabled, declared
		// further down, already hold their declared values here.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, for example "/data/data/" + package +
		// "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// These calls exist only on API 21 and later. They allow mixed HTTP and HTTPS content in
		// compatibility mode and accept third-party cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Asset base that a navigation extra is appended to; it has no trailing slash.
		final String baseUrl = "file:///android_asset/Custompage826040";
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
		// The on-screen zoom buttons stay hidden, so zoom is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed off to other apps rather than saved. An ACTION_VIEW intent with the
        // URL and MIME type is tried first, then IntentUtils.openUrl, and a toast appears if both
        // throw ActivityNotFoundException.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

		// getStringExtra returns null when the extra is absent, so the checks below test for both
		// null and empty.
		String destination = "";
		final Intent intent = getIntent();
		if (intent != null) {
			destination = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
		}

		// Saved state takes precedence over a navigation extra; the extra is appended to the asset
		// base, so it must begin with its own separator or file name.
		if (savedInstanceState == null && destination != null && ! destination.equals("")) {
			final String targetUrl = baseUrl + destination;

			webView.loadUrl(targetUrl);
		} else if (savedInstanceState != null) {
            // WebView history is restored after a recreation, using the state written in
            // onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
			// The string resource is passed to loadUrl unchanged, so it must hold a complete URL.
			final String content = getString(R.string.Custompage826040_webview_content);
			webView.loadUrl(content);
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The method is looked up by name at runtime through invokeWebViewMethod, and any
		// reflection failure is ignored.
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. The call is
	 * skipped while webView is null. The three reflection exceptions are swallowed, but any other
	 * runtime exception still propagates.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// method not available -- ignore
			} catch (IllegalAccessException e) {
				// access restrictions -- ignore
			} catch (InvocationTargetException e) {
				// just ignore
			}
		}
	}


	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to catch a load
	 * that began before the menu existed.
	 */
	private boolean loading = false;
    /**
     * Chooses the branch of handleUrl for ordinary links: when true, links go through the UriUtils
     * checks and IntentUtils; when false, the WebView loads them, apart from the special cases.
     */
    private boolean handleExternalLinks = true;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

    /**
     * Expands the refresh item's action view; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class PageClient extends WebViewClient {

        /**
         * Last URL handled by this client. It starts empty and is read only by the about:blank
         * branch of handleUrl.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // that value becomes lastUrl.
            if (url != null && ! url.equals("")) {
                final Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * The API 24 overload passes the request URI straight to handleUrl, without the empty
         * check done by the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when this client has dealt with the link itself (by intent, toast or
         * redirect) and false to let the WebView load it. The checks run in a fixed order: app
         * links first, then specific schemes, then the external-link policy.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlText = uri.toString();

            // App links are given to IntentUtils.openAppLink; on failure a toast shows the link,
            // and the link is consumed either way.
            final boolean handledByApp = UriUtils.isAppLink(uri);
            if (handledByApp) {
                boolean success = IntentUtils.openAppLink(Custompage826040.this, uri);
                if (! success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is rewritten by UriUtils.toDialUri and UriBuilder.build, then
                // launched with ACTION_DIAL, which opens the dialer without placing the call.
                final Uri dialUri = UriBuilder.build(UriUtils.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, dialUri,
                        R.string.dialer_not_available);
                return true;
            }  else if (! handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = UriBuilder.build(uri, 5432);
                openIntentUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
				// mailto, geo, market and vnd.youtube each use ACTION_VIEW with their own failure
				// message in the toast.
				final Uri mailToUri = UriBuilder.build(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailToUri,
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				final Uri mapUri = UriBuilder.build(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mapUri,
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
                final Uri marketUri = UriBuilder.build(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri,
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                final Uri youtubeUri = UriBuilder.build(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri,
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalLinks) {
                Uri targetUri = null;
                String targetUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlText;
                        return false;
                    } else {
                        targetUri = UriBuilder.toExternalUri(uri);
                        targetUrl = targetUri.toString();
                    }

                    try {
                        // ActivityNotFoundException is caught here, so it shows a toast and still
                        // returns true; any other exception skips to the outer catch.
                        IntentUtils.openUrl(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = targetUrl;
                    return true;
                } catch (final Exception e) {
                    // the link could not be opened; report it below
                }

                // After a failure, the toast shows the URI form that was reached: the original
                // when it belongs in the WebView, the converted target if conversion succeeded,
                // otherwise the original. Every path returns true, so the WebView never loads the
                // failed link.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlText;
                } else if (targetUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = targetUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlText;
                }
                return true;
            } else {
                // The webkit asset directory URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(urlText)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlText)) {
                    // redirectToLast ends up true exactly when lastUrl's scheme is one of the
                    // listed intent schemes. For example, with lastUrl "mailto:x" the mail intent
                    // is fired again; with an http lastUrl the WebView reloads that page instead
                    // of showing the blank page.
                    boolean redirectToLast = false;
                    final Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        final String sc = lastUri.getScheme();
                        redirectToLast = ! (!"andromo".equals(sc) && !"tel".equals(sc) &&
                                !"mailto".equals(sc) && !"geo".equals(sc) && !"market".equals(sc) &&
                                !"vnd.youtube".equals(sc) && !"sms".equals(sc) && !"smsto".equals(sc));
                    }

                    if (redirectToLast) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Any other link is recorded and loaded normally.
                    lastUrl = urlText;
                    return false;
                }
            }
        }

        /**
         * lastUrl is set before the launch attempt, so an about:blank redirect can replay the
         * intent even if this launch fails. Any exception produces a toast and a false result.
         */
        private boolean openIntentUri(Uri intentUri, final String scheme) {
            lastUrl = intentUri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as openIntentUri, but it builds a plain intent from action and URI. A
         * failureMessage of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri intentUri, int failureMessage) {
            lastUrl = intentUri.toString();
            try {
                final Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (failureMessage != 0) {
                    Toast.makeText(getApplicationContext(), failureMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // do nothing
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paired with onPageFinished, which clears the flag, collapses the item and flushes
            // cookies through CookieSyncManager.sync.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

        /**
         * Permissions required for location requests
         */
        private String [] locationPermissions = new String [] {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        };

        /**
         * The callback's third argument, false, tells the WebView not to retain the decision. The
         * origin is allowed at once only when both location permissions are already granted;
         * otherwise the runtime request follows, preceded by an explanatory dialog when Android
         * says a rationale should be shown.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                  final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                final int fineLocationPermission = ContextCompat.checkSelfPermission(Custompage826040.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                final int coarseLocationPermission = ContextCompat.checkSelfPermission(Custompage826040.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                        coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored in activity fields so the dialog handlers or
                    // onRequestPermissionsResult can answer later; a second prompt before an
                    // answer replaces the first.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage826040.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    Custompage826040.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage826040.this,
                                locationPermissions, 1);
                    } else {
                        final String message = getString(R.string.location_permission_request);
                        // Button values -1 and -2 are DialogInterface.BUTTON_POSITIVE and
                        // BUTTON_NEGATIVE. OK therefore requests the permissions, while Cancel or
                        // dismissing the dialog denies the stored origin.
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage826040.this);
                        alert = alert.setMessage(message);
                        alert = alert.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case -1:
                                                ActivityCompat.requestPermissions(Custompage826040.this,
                                                        locationPermissions, 1);
                                                break;
                                            case -2:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                }
                        );
                        alert = alert.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case -1:
                                                ActivityCompat.requestPermissions(Custompage826040.this,
                                                        locationPermissions, 1);
                                                break;
                                            case -2:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                }
                        );
                        alert.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                }
                        ).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
	}

    private int pendingState = -1;
    /**
     * Set by the geolocation prompt and cleared once a permission result with request code 1 has
     * answered them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request code 1 matches the requestPermissions calls in ChromeClient. When nothing is
        // pending, the break inside the if is not reached and control falls through to default,
        // which passes the result to super.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // granted only if at least one result came back and all were granted
                    boolean granted = grantResults.length > 0;
                    for (final int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // For example, results [GRANTED, DENIED] give false, and an empty array, as
                    // when the request is interrupted, also gives false.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Cleared so that a later result with code 1 goes to super instead of
                    // answering a stale callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps back through the WebView history; only when there is none does
		// the activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found no item, so the
        // action view is expanded here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading fires onPageStarted and onPageFinished again, which drives the
					// refresh item.
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
