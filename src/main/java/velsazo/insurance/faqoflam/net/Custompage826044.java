/*
 * Shows a page in a WebView inside a toolbar activity and decides where each navigation the page
 * requests should go. CustomWebViewClient.handleUrl either lets the WebView load a URL (returns
 * false) or hands it to another app through an Intent (returns true), and it records the outcome
 * in lastUrl. Page start and finish drive the refresh menu item's animation through pageLoading
 * and refreshMenuItem. CustomWebChromeClient answers geolocation prompts and parks the WebView's
 * callback in pendingGeoCallback and pendingGeoOrigin until the rationale dialog or
 * onRequestPermissionsResult settles it. onCreate configures the WebView and picks the first page
 * from saved state, an intent extra or a string resource, and the lifecycle methods forward pause
 * and resume to the WebView and to cookie syncing.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage826044 extends AndromoActivity {

	/**
	 * Stays white until onCreate runs; onCreate replaces white, and only white, with the colour
	 * from ThemeResolver.resolve.
	 */
	int customWindowColor = Color.WHITE;
	private int fallbackValue = Color.WHITE;
	/** Flag to control use of external handlers*/
	private boolean useExternalHandlers = true;
	/** Flag for page loading status */
	private boolean pageLoading = false;
	/** Flag to enable geolocation */
	private boolean geolocationEnabled = false;
	/** Flag to allow zooming */
	private boolean zoomEnabled = true;
	/** Callback for handling geolocation permissions */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/** The origin waiting for a geolocation permission decision */
	private String pendingGeoOrigin = null;

	/**
	 * Routes every URL the WebView is about to load; both shouldOverrideUrlLoading overloads
	 * funnel into handleUrl.
	 */
	private final class CustomWebViewClient extends WebViewClient {
		private CustomWebViewClient() {
		}
		/**
		 * Holds the URL most recently handled or handed off, starting empty; when
		 * useExternalHandlers is false, an about:blank navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Checks run in a fixed order: app links first, then tel, sms/smsto (only with external
		 * handlers off), mailto, geo, market and vnd.youtube, each turned into an Intent. Only
		 * after those does either the external-handler branch or the in-view branch run. A true
		 * result means the WebView must not load the URL itself.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage826044.this, uri)) {
					// The toast appears only when openAppLink reports failure, but true is
					// returned either way, so the WebView never loads an app link.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// The tel URI is converted by UriUtils.toDialUri before building; ACTION_DIAL
				// opens the dialer with the number rather than placing the call.
				Uri tel_intent = UriBuilder.build(UriUtils.toDialUri(uri), 5432);
				startActivityForUri("android.intent.action.DIAL", tel_intent, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri sms_intent = UriBuilder.build(uri, 5432);
				launchIntent(sms_intent, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailto_intent = UriBuilder.build(uri, 5418);
				startActivityForUri("android.intent.action.VIEW", mailto_intent, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geo_intent = UriBuilder.build(uri, 5418);
				startActivityForUri("android.intent.action.VIEW", geo_intent, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri geo_intent = UriBuilder.build(uri, 5432);
				startActivityForUri("android.intent.action.VIEW", geo_intent, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri yt_intent = UriBuilder.build(uri, 5383);
				startActivityForUri("android.intent.action.VIEW", yt_intent, R.string.no_app_found_to_open_url);
				return true;
			}
			// URLs that UriUtils.shouldLoadInWebView accepts stay in the WebView; all others are
			// converted with toExternalUri and opened in another app. Any exception from either
			// step lands in the catch below.
			if (useExternalHandlers) {
				Uri https_uri = null;
				String targetUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					https_uri = UriBuilder.toExternalUri(uri);
					targetUrl = https_uri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), targetUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				} catch(Exception e) {
					Context context = getApplicationContext();
					CharSequence text;
					if (UriUtils.shouldLoadInWebView(uri)) {
						text = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
					} else if (https_uri != null) {
						Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(https_uri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
						return true;
					} else {
						text = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					}
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
				// After a failure toast, the original URL is recorded and true keeps the WebView
				// from loading it.
				lastUrl = url;
				return true;
			} else {
				// The built-in asset path loads normally and leaves lastUrl untouched.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						boolean isSpecialScheme = ("andromo".equals(lastScheme) || "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
								|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme) || "smsto".equals(lastScheme));
						boolean skipLastUrl = isSpecialScheme;
						if (skipLastUrl) {
							handleUrl(view, lastUri);
							return true;
						}
					}
					view.loadUrl(lastUrl);
					return true;
				}
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * lastUrl is set before the launch, so even a failed launch can be replayed by
		 * about:blank; the false result after the toast is ignored by handleUrl.
		 */
		private boolean launchIntent(Uri intent, String scheme) {
			lastUrl = intent.toString();
			try {
				Intent targetIntent = IntentUtils.createIntent(intent, scheme);
				startActivity(targetIntent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Follows the same pattern as launchIntent; passing a toastResId of 0 suppresses the
		 * failure toast.
		 */
		private boolean startActivityForUri(String action, Uri uri, int toastResId) {
			lastUrl = uri.toString();
			try {
				Intent tel_intent = new Intent(action, uri);
				startActivity(tel_intent);
				return true;
			} catch(Exception e) {
				if (toastResId != 0) {
					Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			// pageLoading lets onCreateOptionsMenu restart the animation when the menu is built
			// while a page is still loading.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// CookieSyncManager.getInstance works only after createInstance, which onCreate calls
			// before attaching this client.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
	}

	private final class CustomWebChromeClient extends android.webkit.WebChromeClient {
		private CustomWebChromeClient () {}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			// While geolocationEnabled is false, each prompt is denied immediately in the else
			// branch.
			if (Custompage826044.this.geolocationEnabled) {
				final String permission_fine = LOCATION_PERMISSIONS[0];
				final String permission_coarse = LOCATION_PERMISSIONS[1];
				// Both permissions must already be granted; the last argument false means the
				// answer is not remembered for the origin.
				if ((ContextCompat.checkSelfPermission(Custompage826044.this, permission_fine) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Custompage826044.this, permission_coarse) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// The callback waits here until request code 1 comes back in
					// onRequestPermissionsResult or the dialog is answered.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When a rationale is due, OK requests the permissions, while Cancel or
					// dismissing the dialog denies the origin right away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826044.this, permission_fine)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage826044.this, permission_coarse)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage826044.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage826044.this);
						alertBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								});
						alertBuilder.create().show();
					} else {
						ActivityCompat.requestPermissions(Custompage826044.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);

			}
		}
	}

	/**
	 * The order matters: the chrome client reads index 0 as fine location and index 1 as coarse
	 * location.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;
	MenuItem refreshMenuItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage826044_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (customWindowColor == Color.WHITE) {
			customWindowColor = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage826044_activity_title);

		// This must come before any CookieSyncManager.getInstance call in onPageFinished, onPause
		// or onResume.
		android.webkit.CookieSyncManager.createInstance(this);
		
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		// Allow geolocation
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		// Set main app client
		webView.setWebViewClient(new CustomWebViewClient());
		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// Allow dynamic windows
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Enable touch
		webView.getSettings().setLightTouchEnabled(true);
		// Enable database storage
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		// Enable local storage
		webView.getSettings().setDomStorageEnabled(true);


		// Mixed-content mode and third-party cookies are set only from Lollipop, where these APIs
		// exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}


		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}

		// zoomEnabled drives four of these settings, while on-screen zoom buttons stay hidden, so
		// zooming is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new android.webkit.DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				// A download is first offered to an app for its MIME type, then passed to
				// IntentUtils.openUrl, and only then reported with a toast.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					try {
						IntentUtils.openUrl(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		
		});

		String navigation_page = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigation_page = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
		}
		
		// Saved state takes priority over a navigation page from the intent after recreation. The
		// page's value is appended directly after the page name in the asset path.
		if (savedInstanceState == null && navigation_page != null && !navigation_page.equals("")) {
			navigation_page = "file:///android_asset/Custompage826044" + navigation_page;
			webView.loadUrl(navigation_page);
			
		} else if (savedInstanceState != null) {
			// Restored state is used after a recreation.
			webView.restoreState(savedInstanceState);
		}
		else {
			// This is used on a first launch when no navigation page was passed.
			webView.loadUrl(getString(R.string.Custompage826044_webview_content));
		}

		// The same load is repeated in onDelayedAdLoad.
		AdLoader.loadAd(Custompage826044.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history saved here is what onCreate restores when the activity is recreated.
		webView.saveState(outState);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. If the method is missing,
	 * inaccessible or throws, nothing happens.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method meth = WebView.class.getMethod(method);
				meth.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onPause() {
	  super.onPause();
	  invokeWebViewMethod("onPause");
	  // Cookie syncing is stopped here and restarted in onResume, so the two calls stay paired
	  // across the lifecycle.
	  android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  invokeWebViewMethod("onResume");
	  android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu may be built after onPageStarted has already fired, so the animation is started
		// here as well.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				// The refresh item is consumed even when there is no WebView to reload.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Start app load animation
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key steps back through WebView history first; only with no history left does it
		// reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				   webView.goBack();
				   return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
	protected boolean isParentReachable() {
	// Passes the fixed "material" argument to the static helper shared by all instances.
	return activityHelper.isParentReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(Custompage826044.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only request code 1 with a pending callback is handled here; everything else goes to the
	    // superclass.
	    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			// An empty result array leaves granted false; otherwise every entry must be granted.
			if (grantResults.length > 0) {
				granted = true;
				for(int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// The pending pair is cleared so that a later result cannot invoke the same callback
			// twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

}
