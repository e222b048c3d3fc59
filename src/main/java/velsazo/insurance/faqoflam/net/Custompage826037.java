/*
 * Shows a WebView screen that loads a bundled asset page named by an intent extra, restores saved
 * history, or falls back to a URL from resources, then decides where each clicked link goes.
 * onCreate configures the WebView once; onPause and onResume pause and resume it along with cookie
 * sync, and onSaveInstanceState stores its history for the next onCreate. CustomWebViewClient
 * chooses per URL whether to load in place, hand off to another app through intents, or replay the
 * last URL for about:blank, recording lastUrl as it goes. It also drives the refresh menu
 * animation through the shared pageLoading flag. CustomWebChromeClient answers geolocation
 * prompts, keeping the WebView's callback and origin in fields until onRequestPermissionsResult or
 * the rationale dialog resolves them.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class Custompage826037 extends AndromoActivity {

	/**
	 * Request code that onRequestPermissionsResult matches to tell location requests from others,
	 * which it passes on to super.
	 */
	private static final int GEO_PERMISSION_REQUEST = 1;
	/**
	 * Both permissions are requested together, and the result handler treats the request as
	 * allowed only when every returned entry is granted.
	 */
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * Starts as white so onCreate can spot the unchanged default and replace it with the color
	 * resolved from the theme.
	 */
	int windowColor = Color.WHITE;
	private int pendingState = -1;

	/**
	 * When true, links the WebView should not load itself are opened outside it. When false, SMS
	 * links are dispatched here, and ordinary links fall through to load in place.
	 */
	private boolean externalHandling = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created while a page is still
	 * loading can start the refresh animation late.
	 */
	private boolean pageLoading = false;
	/**
	 * Never reassigned here, so onCreate leaves WebView geolocation off and the chrome client
	 * denies each prompt at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held between a geolocation prompt and the permission result. Both this and pendingGeoOrigin
	 * must be non-null for onRequestPermissionsResult to answer the WebView.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Invokes a WebView java method via reflection; errors are ignored.
	 * @param method the name of the WebView method to invoke
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name at run time, so a missing
				// or failing method quietly does nothing.
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignore
			}
		}
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage826037_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the white default is replaced, so a different starting value would be kept as is.
		if (windowColor == Color.WHITE) windowColor = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Custompage826037_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +"/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance are only set on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to another app: first a VIEW intent typed with the server's mime
		// type, then a plain URL open, and a toast if neither finds an activity.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentUtils.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Stays empty when there is no intent, and getStringExtra can set it to null. Both cases
		// fall through to the restore or default branches below.
		String pageHtml = "";

		// Process the Intent object for this activity
		Intent intent = getIntent();
		if (intent != null) {
			pageHtml = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && pageHtml != null && !pageHtml.equals("")) {
			String url = "file:///android_asset/Custompage826037" + pageHtml;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			//restore the last page
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage826037_webview_content));
		}



		// The content ad goes into this layout here, and onDelayedAdLoad repeats the same load
		// later.
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has already started loading, so the animation is
		// started here to match.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first; the activity handles back only once there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// The refresh item is reported as handled even when there is no WebView to reload.
				if (webView != null) {
					webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView is paused by reflection and cookie syncing stops; onResume undoes both in
        // the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only a location request with a stored callback and origin is answered here; any other
        // result goes to super so fragments still receive it.
        if (requestCode == GEO_PERMISSION_REQUEST &&
                this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Check if both permissions were granted
            boolean allowed = false;

            // An empty result array leaves allowed false; for example, results of [GRANTED,
            // DENIED] also give false at the second entry.
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The false third argument tells the WebView not to retain the decision. Clearing both
            // fields afterwards keeps a later result from reusing this callback.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }
        else {
            // Call base implementation and send the result to any fragments
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history saved here is restored in onCreate, over a navigation extra.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL handled, dispatched or loaded. It starts empty, and the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is recorded before the attempt, so it updates even when starting the intent
		 * fails, which shows a toast and returns false.
		 */
		private boolean startIntentForUri(Uri uri, String logScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, logScheme);
				startActivity(intent);
				return true;
			}
			catch( Exception e ) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Starts an intent based on the action and data in whatever url
		 * @param action the intent action
		 * @param uri generally a uri with specific query parameters built and checked
		 * @param noAppMessage optional "There's no app that supports this" toast to display
		 * @return true if an activity was likely started; false if there was an error
		 */
		private boolean launchIntent(String action, Uri uri, int noAppMessage) {
			// Passing 0 as noAppMessage suppresses the toast when no activity can take the intent.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (noAppMessage != 0) Toast.makeText(getApplicationContext(), noAppMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true stops the WebView from loading the URL; false lets it load. Checks run in
		 * order: app links, tel, SMS (only with external handling off), mailto, geo, market and
		 * the video scheme each return true, so those URLs never reach the WebView or the external
		 * branch.
		 */
		private boolean handleUrlOverride(WebView webView, Uri uri) {

			final String scheme = uri.getScheme();

			final String urlString = uri.toString();

			// URIs that are opened directly by an app
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage826037.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// handle telephone
			if ("tel".equals(scheme)) {
				// The tel URI is converted to a dial URI before the intent, and ACTION_DIAL opens
				// the dialer without placing the call.
				launchIntent(Intent.ACTION_DIAL,
						UriBuilder.build(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available );
				return true;
			}

			// Handle SMS links ourselves when external handling is off
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(UriBuilder.build(uri, 5432), scheme);
				return true;
			}

			// Handle email
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilder.build(uri, 5418),
						R.string.no_email_clients_configured );
				return true;
			}

			// Handle map links
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilder.build(uri, 5418),
						R.string.no_app_found_to_open_map_location );
				return true;
			}

			// Handle Market links
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilder.build(uri, 5432),
						R.string.no_app_found_to_open_market_link );
				return true;
			}

			// Handle YouTube
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriBuilder.build(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// External handling is enabled: open the URL outside the WebView
			if (externalHandling) {
				// Declared outside the try so the catch can tell whether conversion to an external
				// URI had already succeeded.
				Uri correctedUri = null;
				String correctedUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						// let the WebView load it
						lastUrl = urlString;
						return false;
					}

					correctedUri = UriBuilder.toExternalUri(uri);
					correctedUrl = correctedUri.toString();
					try {
						IntentUtils.openUrl(webView.getContext(), correctedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = correctedUrl;
					return true;
				} catch (Exception e) {
					// Every failure path returns true. If the conversion had succeeded, the toast
					// names the converted URI and lastUrl records it; otherwise the toast names
					// the original URI and lastUrl keeps it.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (correctedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(correctedUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = correctedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}

			// Reached only with external handling off. This exact asset URL is left for the
			// WebView to load.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Handle "about:blank" by repeating the last handled url
				boolean lastUrlIsAndromo = false;
				// If the last URL used one of the intent schemes, the recursive call dispatches it
				// again. For example, a blank page after a mailto link reruns the mail intent
				// instead of asking the WebView to load it.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
						lastUrlIsAndromo = true;
					}
				}
				if (lastUrlIsAndromo) {
					handleUrlOverride(webView, lastUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URL is recorded and left for the WebView to load.
			lastUrl = urlString;
			return false;

		}

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh animation. Syncing here stores
            // cookies after each finished page.
            pageLoading = false;
            if (Custompage826037.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Custompage826037.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the animation starts, so onCreateOptionsMenu can catch a load
            // that began before the menu existed.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload used from API 24; both overloads end in handleUrlOverride, so
         * routing lives in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrlOverride(webView, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is recorded and swallowed instead of being loaded.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(webView, Uri.parse(url));
		}

	}

	private final class CustomWebChromeClient extends WebChromeClient {

		/**
		 * Grants twice the requested size; a request of 5 MB gives a quota of 10 MB.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String ds, long current, long req, long quota, WebStorage.QuotaUpdater updater) {
			// Increase quota to 2x requested amount
			updater.updateQuota(req * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback) {
			// When geolocation is off, each prompt is denied without remembering the answer.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

        	// Check if we have permission
			if (ContextCompat.checkSelfPermission(Custompage826037.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Custompage826037.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Remember the request until the permission result arrives
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Request required permissions
			// If we've asked before and the user didn't grant permission, explain why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826037.this,
					Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage826037.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Show a dialog explaining why we're requesting the permission and request it if the
				// user confirms it
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage826037.this, LOCATION_PERMISSIONS, GEO_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Custompage826037.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						})
						.create()
						.show();
			} else {
				// Request the permission without explaining why
				ActivityCompat.requestPermissions(Custompage826037.this, LOCATION_PERMISSIONS, GEO_PERMISSION_REQUEST);
			}
		}
	}

}
