/*
 * Shows a single web page in a WebView. The page comes from an asset path passed in the launching
 * intent, from saved state after a recreation, or from a configured string resource. onCreate
 * configures the WebView and installs two clients. PageViewClient sends every navigation through
 * handleUrl, which hands special schemes and, while handleExternalUrls is set, non-WebView URLs to
 * other apps, and records the result in lastUrl. PageChromeClient answers page geolocation
 * prompts, parking the callback and origin in fields until the permission result arrives.
 * Page-load callbacks toggle pageLoading and the refresh item's action view, while the lifecycle
 * methods pause, resume and sync the WebView and its cookies.
 */
package velsazo.insurance.faqoflam.net;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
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

public class Custompage826024 extends AndromoActivity {

	WebView webView;
    /**
     * -1 marks the theme as unresolved, so onCreate asks ThemeResolver only when nothing has set
     * it yet.
     */
    int themeResId = -1;
    
    /**
     * Shared by all instances and used here only for the parent-reachability check.
     */
    private static ActivityHelper helper = new ActivityHelper();
    private int lastRequestCode = -1;
    /**
     * When true, handleUrl opens URLs that UriUtils says should not load in the WebView in another
     * app. When false, sms and smsto links go to openUriIntent and about:blank re-dispatches
     * lastUrl.
     */
    private boolean handleExternalUrls = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    MenuItem refreshMenuItem;
    
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together; the on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * pendingGeoCallback and pendingGeoOrigin hold a page's geolocation prompt while the
     * permission request or rationale dialog is open; the result handler clears them after
     * answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Custompage826024_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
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

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the theme only when it is still unset.
        if (themeResId == -1) {
        	themeResId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage826024_activity_title);

        // Create the CookieSyncManager before webView is initialized
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's data folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie control exist only from Lollipop on;
        // compatibility mode lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With built-in zoom on but display controls off, pinch zoom works without the zoom
        // buttons appearing.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
    	// Downloads are handed to an ACTION_VIEW intent carrying the URL and MIME type. If no app
    	// takes that type, the URL is opened generically; if that also fails, a toast reports it.
    	webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                	try {
	                	IntentUtils.openUrl(webView.getContext(), url);
                	} catch (ActivityNotFoundException noBrowser) {
                		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                	}
                }                
            }
    	}); 
    	
        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String targetPageFileName = "";
        Intent intent = getIntent();
        if (intent != null) {
        	targetPageFileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }
        // Saved WebView state is restored after a recreation. Otherwise a page extra is used only
        // when it is non-empty and has no ".." segment, else the configured default content is
        // loaded.
        if (savedInstanceState == null && targetPageFileName != null && !targetPageFileName.equals("") && isAssetPagePath(targetPageFileName)) {
        	String currPageURL = "file:///android_asset/Custompage826024" + targetPageFileName;
            webView.loadUrl(currPageURL);
        }
        else if (savedInstanceState != null) {
            // Restores the history that onSaveInstanceState wrote with saveState.
            webView.restoreState(savedInstanceState);
        }
        else {
        	webView.loadUrl(getString(R.string.Custompage826024_webview_content));
        }
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);

    	// Keeps the item so page callbacks can expand or collapse it. If a page started loading
    	// before the menu existed, the animation is started now, since onPageStarted found no
    	// item.
    	refreshMenuItem = menu.findItem(R.id.refresh);
    	if (pageLoading) {
        	startRefreshAnimation();
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item reloads the current page; the event counts as consumed even when
		// webView is null.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@SuppressWarnings("deprecation")
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks the WebView history; it falls through to the default handling
	    // only when there is nothing to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        
        // Calls WebView.onPause by name through callWebViewMethod, which ignores any reflection
        // failure.
        callWebViewMethod("onPause");
		  
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked prompt is handled here; any other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allow = true;
			
			// Access is granted only if every result is granted. For example, [GRANTED, DENIED]
			// gives false, and an empty array, as from an interrupted request, also counts as
			// denial.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			else {
				allow = false;
			}
			
			// The last argument, false, tells the WebView not to remember the decision. Clearing
			// the fields means a later code-1 result goes to the superclass.
			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        
        callWebViewMethod("onResume");
		  
        CookieSyncManager.getInstance().startSync();
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle onCreate later passes to restoreState.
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
    
    private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
		    // to 10 MB.
		    quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
		        // If either location permission is missing, the prompt is parked and answered
		        // later, either by the dialog or by onRequestPermissionsResult.
		        if (ContextCompat.checkSelfPermission(Custompage826024.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
		                || ContextCompat.checkSelfPermission(Custompage826024.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		        	pendingGeoCallback = callback;
		        	pendingGeoOrigin = origin;
		        	// A rationale dialog comes first when the system asks for one. OK starts the
		        	// permission request, while Cancel or dismissing the dialog denies the page.
		        	if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826024.this, Manifest.permission.ACCESS_FINE_LOCATION)
		        			|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage826024.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			        	
			        	String message = getString(R.string.location_permission_request);
			        	
			            DialogInterface.OnClickListener onPermissionClickListener = new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage826024.this, LOCATION_PERMISSIONS, 1);
										break;
								}
		    				}
		    	        };

			            new android.support.v7.app.AlertDialog.Builder(Custompage826024.this)
				        	.setMessage(message)
				        	.setPositiveButton(android.R.string.ok, onPermissionClickListener)
				        	.setNegativeButton(android.R.string.cancel, onPermissionClickListener)
				        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    						@Override
	    						public void onCancel(DialogInterface dialog) {
	    							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    						}
	    					}).create().show();
		        	}
		        	else {
		        		ActivityCompat.requestPermissions(Custompage826024.this, LOCATION_PERMISSIONS, 1);
		        	}
	        		
		        	// Returns without answering, because the callback is invoked later on the
		        	// asynchronous path.
		        	return;
		        }

	        	// Both permissions are already held, so the page is allowed at once.
	        	callback.invoke(origin, true, false);
			}
			else {
				// Geolocation is turned off for this page, so the prompt is refused.
				callback.invoke(origin, false, false);
			}
		}
    }
    
    private final class PageViewClient extends WebViewClient {
    	
    	/**
    	 * The last URL that handleUrl routed or rejected; the about:blank branch re-dispatches it.
    	 */
    	String lastUrl = "";
    	
    	/**
    	 * Records the URI even when no activity can take it. It returns false if startActivity
    	 * throws, and a msgID of 0 suppresses the toast.
    	 */
    	private boolean startIntentOrToast(String action, Uri data, int msgID) {
    		lastUrl = data.toString();
        	try {
				Intent i = new Intent(action, data);
	            startActivity(i);
        	}
			catch (Exception e) {
				if (msgID != 0) {
	            	Toast.makeText(getApplicationContext(), msgID, Toast.LENGTH_SHORT).show();
				}
	            
	            return false;
			}
        	
        	return true;
    	}
    	
    	/**
    	 * IntentUtils builds the intent from the URI and scheme; any failure shows the generic
    	 * no-app toast and returns false.
    	 */
    	private boolean openUriIntent(Uri uri, String scheme) {
    		lastUrl = uri.toString();
        	try {
	            Intent i = IntentUtils.createIntent(uri, scheme);
	            startActivity(i);
        	}
			catch (Exception e) {
            	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
	            return false;
			}
        	
        	return true;
    	}
    	
		@Override
    	public void onLoadResource(WebView view, String url) {
    	}

    	/**
    	 * The return value follows shouldOverrideUrlLoading: true keeps the WebView from loading
    	 * the URL, false lets it load. The checks run in order: app links, tel, sms and smsto
    	 * (only when external handling is off), mailto, geo, market, vnd.youtube, then every other
    	 * URL.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();
    		
    		// App links are always consumed, whether or not an app opened them; on failure a toast
    		// shows the link's display form.
    		if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Custompage826024.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
	            
	            lastUrl = uri.toString();
				
				return true;
			}
    		else if ("tel".equals(scheme)) {
            	// ACTION_DIAL opens the dialer with the number filled in and does not place the
            	// call; a failure only shows a toast, and the URL is still consumed.
            	startIntentOrToast(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            	return true;
            }
            else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	openUriIntent(UriBuilder.build(uri, 5432), scheme);
            	return true;
			}
            else if ("mailto".equals(scheme)) {
            	startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            }
            else if ("geo".equals(scheme)) {
            	startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            }
            else if ("market".equals(scheme)) {
            	startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
            	startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
            }
            else {
            	// URLs that UriUtils marks for the WebView are recorded and left to load. Every
            	// other URL is converted to an external URI and opened outside the app.
            	if (handleExternalUrls) {
            		String externalUrl = null;
	            	Uri externalUri = null;
            		try {
            			if (UriUtils.shouldLoadInWebView(uri)) {
            				lastUrl = url;
				            
				            return false;
            			}

            			externalUri = UriBuilder.toExternalUri(uri);
        				externalUrl = externalUri.toString();

        				// The inner catch covers only a missing app; any other exception reaches
        				// the outer catch below.
        				try {
            				IntentUtils.openUrl(view.getContext(), externalUrl);
        				}
        				catch (ActivityNotFoundException anfe) {
        					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        				}
        				
        				lastUrl = externalUrl;

        				return true;
        			}
        			catch (Exception e) {
                		if (UriUtils.shouldLoadInWebView(uri)) {
                			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                		}
                		else if (externalUri != null) {
                			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                			lastUrl = externalUrl;
                			
                			return true;
                		}
                		else {
                			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                		}

                        lastUrl = url;

                        return true;
        			}
            	}
            	else {
            		// With external handling off, this asset URL and any unmatched URL load in the
            		// WebView.
            		if ("file:///android_asset/webkit/".equals(url)) {
            			return false;
            		}
            		else if ("about:blank".equalsIgnoreCase(url)) {
            			// about:blank is never loaded itself. The previous URL is re-dispatched
            			// instead: schemes from the list below go back through handleUrl, so a
            			// last URL of "tel:123" reopens the dialer, and anything else is reloaded
            			// in the WebView.
            			Uri lastAndromoUri = Uri.parse(lastUrl);
            			
            			// Re-dispatch the previous URL if it used one of the schemes handled above
            			boolean isHandledScheme = false;
            			if (lastAndromoUri != null) {
            				String lastScheme = lastAndromoUri.getScheme();
            				isHandledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
            						|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
            						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
            						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            			}
            			
            			if (isHandledScheme) {
                        	handleUrl(view, lastAndromoUri);
            			}
            			else {
                        	view.loadUrl(lastUrl);
            			}
            			
            			return true;
            		}
            		else {
	            		lastUrl = url;

	            		return false;
            		}
            	}
            }
    	}
    	
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
			return super.shouldInterceptRequest(view, urlString);
		}
    	
    	/**
    	 * On API 24 and later the WebView calls this overload, which forwards the request URL to
    	 * the shared handler; older versions use the String overload below.
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrl(view, request.getUrl());
    	}
    	
    	@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlText) {
    		// A null or empty URL is consumed without loading anything.
    		if (urlText == null || urlText.equals("")) {
    			lastUrl = urlText;
    			
    			return true;
    		}
    		
    		Uri resourceUri = Uri.parse(urlText);
    		
    		return handleUrl(view, resourceUri);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// The flag is set before the animation starts, so a menu created later during this
        	// load can resume it.
        	pageLoading = true;
        	startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
        	if (refreshMenuItem != null) {
        		MenuItemCompat.collapseActionView(refreshMenuItem);
        	}
        	// Flushes cookies after each finished page, alongside the sync started in onResume.
        	CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
    }
    
	/**
	 * Strips any query and fragment, percent-decodes the rest, splits it on both slash kinds and
	 * rejects any segment that trims to "..". For example, "/a/%2E%2E/b.html?x" decodes to
	 * "/a/../b.html" and gives false, while "/faq.html#top" gives true.
	 */
	private static boolean isAssetPagePath(String pageFileName) {
		String path = pageFileName;
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0) {
			end = Math.min(end, query);
		}
		if (fragment >= 0) {
			end = Math.min(end, fragment);
		}
		String decoded = Uri.decode(path.substring(0, end));
		// The regex splits on either a forward slash or a backslash.
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Invokes a public no-argument WebView method by name through reflection. A null webView is
	 * skipped, and a missing method, an access error or an exception thrown inside the method is
	 * silently ignored.
	 */
	private void callWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused) {
            } catch (InvocationTargetException unused) {}
        }
    }
}
