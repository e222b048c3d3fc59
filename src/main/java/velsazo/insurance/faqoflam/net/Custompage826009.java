/*
 * Shows a WebView screen: onCreate configures the WebView's settings and download handling,
 * installs the two inner clients, then loads an asset page named by an intent extra, the saved
 * WebView state, or a URL from a string resource. CustomWebViewClient decides for each navigation
 * whether the WebView loads it or it is handed to another app, and it remembers the last URL in
 * lastUrl so an about:blank load can repeat it. The same client sets pageLoading and expands or
 * collapses the refresh menu item as pages start and finish. CustomWebChromeClient answers
 * geolocation prompts, parking the callback and origin in fields until onRequestPermissionsResult
 * settles them under request code 1.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

public class Custompage826009 extends AndromoActivity {
	/**
	 * -1 means not yet resolved; onCreate asks ThemeResolver only while the value is still -1.
	 */
	int savedIndex = -1;
	private int selectedIndex = -1;
	
	WebView webView;
	
	/**
	 * When true, sms/smsto links skip startIntentForUri and go through the external-link branch of
	 * handleUrlOverride instead.
	 */
	private boolean openExternalLinks = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built after loading began can
	 * still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Holds the WebView's geolocation prompt between asking for runtime permissions and receiving
	 * the result; both fields are cleared once the prompt is answered.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failing call is swallowed, so the call quietly does nothing, as it also does while webView
	 * is still null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage826009_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }
 
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedIndex == -1) {
		  savedIndex = ThemeResolver.resolve(this);
		}
    setToolbarTitle(R.string.Custompage826009_activity_title);
		
		
        // The cookie sync instance must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		  
		if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
		}
		
        webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on API 21 and later, where those
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Built-in zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden so only
        // gestures zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
		// A download first tries ACTION_VIEW with the URL and its MIME type; if no activity takes
		// it, the URL is opened through IntentUtils, and only if that also finds no app is a toast
		// shown.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.parse(url), mimetype);
		    	try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException e) {
		    		try {
			    		IntentUtils.openUrl(webView.getContext(), url);
		    		} catch (ActivityNotFoundException noBrowser) {
		    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    }
		});
		
		// getStringExtra returns null when the extra is absent, which the check below treats the
		// same as empty.
		String navPage = "";
    	Intent intent = getIntent();
    	if (intent != null)
		  navPage = intent.getStringExtra("appmaker.insurance.faqoflam.net.NAVIGATION_PAGE");
		if (savedInstanceState == null && navPage != null && !navPage.equals("")) {
      String pageUrl;
      pageUrl = "file:///android_asset/Custompage826009" + navPage ;
			webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage826009_webview_content));
		}

		// The same ad call is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached so the page callbacks can expand and collapse it; if a load started before the
		// menu existed, the animation is started here to catch up.
		refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading)
		  startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
          // Reloading fires onPageStarted again, which expands the refresh item.
          case R.id.refresh:
            if (webView != null)
              webView.reload();
            return true;
          default:
            return super.onOptionsItemSelected(item);
      }
  }

  MenuItem refreshItem;
  /**
   * Null-checked because pages can start loading before the options menu is created.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
  }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView history; only when there is none does the activity handle
	    // the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the WebView history in the same bundle that onCreate passes to restoreState.
	    webView.saveState(outState);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
	  super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// WebView pausing goes by reflection, and cookie syncing stops while the activity is not
		// in front; onResume reverses both.
		invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL the client let load or handed off; the about:blank branch replays it.
         */
        String lastUrl = "";
    	
    	/**
    	 * Returns true when the URL is consumed here and the WebView must not load it, false to
    	 * let the WebView load it. Checks run in order: app links, tel, sms/smsto only when
    	 * external links are off, mailto, geo, market, vnd.youtube, then a branch on
    	 * openExternalLinks.
    	 */
    	private boolean handleUrlOverride(WebView view, Uri uri)
    	{
    		String scheme = uri.getScheme();
    		String url = uri.toString();
    		
    		// An app link counts as handled even when opening it fails; the failure only shows a
    		// toast.
    		if (UriUtils.isAppLink(uri))
    		{
				if (!IntentUtils.openAppLink(Custompage826009.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
    			lastUrl = uri.toString();
				return true;
			}
    		else if ("tel".equals(scheme))
			{
				// Phone links are turned into a dial URI and opened with ACTION_DIAL, which shows
				// the dialer without placing the call.
				startIntentWithToast("android.intent.action.DIAL", UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
    		else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
    		{
				startIntentForUri(UriBuilder.build(uri, 5432), scheme);
				return true;
			}
    		else if ("mailto".equals(scheme))
			{
				startIntentWithToast("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
    		else if ("geo".equals(scheme))
			{
				startIntentWithToast("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
    		else if ("market".equals(scheme))
			{
				startIntentWithToast("android.intent.action.VIEW", UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
    		else if ("vnd.youtube".equals(scheme))
			{
				startIntentWithToast("android.intent.action.VIEW", UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternalLinks)
			{
    			// Declared outside the try so the code after the catch can tell whether the
    			// external URI was built before an exception.
    			Uri finalUri = null;
    			String finalUrl = null;
                try
                {
                	// URLs the WebView should show itself are recorded and left to load.
                	if (UriUtils.shouldLoadInWebView(uri))
                	{
    					lastUrl = url;
    					return false;
                	}

                	finalUri = UriBuilder.toExternalUri(uri);
    				finalUrl = finalUri.toString();
                	
                	// Only a missing app is caught here, so the URL still counts as handled and
                	// lastUrl becomes the external form.
                	try
					{
						IntentUtils.openUrl(view.getContext(), finalUrl);
					}
                	catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
                    lastUrl = finalUrl;
    				return true;
                }
                catch (Exception e) {
                    // The URL is not valid or cannot be loaded
                }

                // After any other exception the toast uses the best available display form; if
                // finalUri was built, the failure came after the conversion and lastUrl takes the
                // external form, otherwise it keeps the original URL. The URL is consumed in every
                // case.
                if (UriUtils.shouldLoadInWebView(uri))
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                else if (finalUri != null)
                {
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = finalUrl;
                    return true;
                }
                else
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
				return true;
			}
			else
			{
				// With external links off, this asset URL and any URL not matched above load in
				// the WebView.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// Instead of showing a blank page, the last URL is acted on again: if its
					// scheme is one of the handed-off schemes it goes back through
					// handleUrlOverride, otherwise the WebView loads it.
					Uri lastUri = Uri.parse(this.lastUrl);
					boolean redirect = false;
					if (lastUri != null)
					{
						scheme = lastUri.getScheme();
						
						if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
							redirect = true;
					}
					
					if (redirect)
					{
						handleUrlOverride(view, lastUri);
					}
					else
					{
	    				view.loadUrl(lastUrl);
					}
					return true;
				}
				
				this.lastUrl = url;
				return false;
			}
    	}
    	
    	/**
    	 * Records the URI first so an about:blank load can replay it; any exception shows the
    	 * toast unless toastId is 0. The callers in handleUrlOverride return true whatever this
    	 * returns.
    	 */
    	private boolean startIntentWithToast(String action, Uri uri, int toastId)
		{
    		lastUrl = uri.toString();
    		try
    		{
				Intent intent = new Intent(action, uri);
	    		startActivity(intent);
	    		return true;
    		}
    		catch (Exception e)
    		{
    			if (toastId != 0)
	    			Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
    		}
    		
    		return false;
		}
    	
    	/**
    	 * Like startIntentWithToast, but IntentUtils builds the intent from the URI and its
    	 * scheme, and a failure always shows the generic no-app toast.
    	 */
    	private boolean startIntentForUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			
    		try
    		{
    			Intent intent = IntentUtils.createIntent(uri, scheme);

    			startActivity(intent);
				return true;
    		}
    		catch (Exception e)
    		{
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
    		
    		return false;
		}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed so nothing loads.
        	if (url == null || url.equals("")) {
        		lastUrl = url;
        		return true;
        	}
        	return handleUrlOverride(view, Uri.parse(url));
		}
        
        /**
         * The API 24 overload sends the request URL through the same logic as the String overload
         * that older platforms call.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	return handleUrlOverride(view, request.getUrl());
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    	{
        		return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Do nothing if an error has occurred
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        /**
         * Clears the loading flag, collapses the refresh item and pushes the cookies to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
            if (refreshItem != null)
              MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
        	pageLoading = true;
            startRefreshAnimation();
        }

    }
    
    private final class CustomWebChromeClient extends WebChromeClient {
    	@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		// invoke takes origin, allow and retain; retain is false throughout, so the answer is
    		// not remembered and the next request prompts again.
    		if (!geolocationEnabled) {
    			callback.invoke(origin, false, false);
    			return;
    		}

    		// Both location permissions must already be granted for the prompt to be allowed at
    		// once.
    		if (ContextCompat.checkSelfPermission(Custompage826009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    				&& ContextCompat.checkSelfPermission(Custompage826009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    			callback.invoke(origin, true, false);
    			return;
    		}

     		// Stored before any dialog or request so the dialog listeners and
     		// onRequestPermissionsResult can answer the WebView later.
     		pendingLocationCallback = callback;
    		pendingLocationOrigin = origin;

  			// If either permission needs a rationale, a dialog explains first: OK requests the
  			// permissions, while Cancel or dismissing denies the prompt.
  			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826009.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        		String permissionsMsg = getString(R.string.location_permission_request);
        		OnClickListener clickListener = new OnClickListener() {
  					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Request code 1 matches the case handled in
							// onRequestPermissionsResult.
							final int requestCode = 1;
							ActivityCompat.requestPermissions(Custompage826009.this, locationPermissions, requestCode);
							break;

						case Dialog.BUTTON_NEGATIVE:
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							break;
						}
					}
        		};
        		OnCancelListener cancelListener = new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
					}
        		};

        		new android.support.v7.app.AlertDialog.Builder(Custompage826009.this)
        			.setMessage(permissionsMsg)
        			.setPositiveButton(android.R.string.ok, clickListener)
        			.setNegativeButton(android.R.string.cancel, clickListener)
        			.setOnCancelListener(cancelListener)
        			.create()
        			.show();
        	}
    		else {
				// Without a rationale the permissions are requested directly, using the same
				// request code.
				final int requestCode = 1;
				ActivityCompat.requestPermissions(Custompage826009.this, locationPermissions, requestCode);
			}
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Request code 1 is handled only while a prompt is pending. Access is allowed only if the
    	// results are non-empty and every entry is granted: {GRANTED, DENIED} gives false, and an
    	// empty array gives false. The fields are then cleared so a later result cannot answer the
    	// same prompt twice; other codes, or no pending prompt, go to super.
    	switch (requestCode) {
    	case 1:
    		if (pendingLocationCallback != null && pendingLocationOrigin != null) {
    			boolean allPermissionsGranted = false; 
    			if (grantResults.length > 0) {
    				allPermissionsGranted = true;
    				for (int result : grantResults) {
    					if (result != PackageManager.PERMISSION_GRANTED) {
    						allPermissionsGranted = false;
    						break;
    					}
    				}
    			}
    			pendingLocationCallback.invoke(pendingLocationOrigin, allPermissionsGranted, false);
 	    		pendingLocationCallback = null;
	    		pendingLocationOrigin = null;
	    		return;
    		}
    		break;
    	}
    	
 		super.onRequestPermissionsResult(requestCode, permissions, grantResults);	
    }
}
