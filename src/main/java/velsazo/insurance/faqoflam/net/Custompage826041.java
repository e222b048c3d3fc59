/*
 * Shows one web page inside a WebView, with a toolbar, an ad area and a refresh menu item.
 * onCreate configures the WebView and attaches three helpers: a chrome client for storage quota
 * and geolocation prompts, a web view client that decides for each link whether the WebView loads
 * it or an outside intent handles it, and a download listener that hands files to a viewer app.
 * The first page comes from restored state, from a page name in the launching intent, or from a
 * string resource. A geolocation prompt that needs runtime permissions keeps its callback in two
 * fields until onRequestPermissionsResult or the rationale dialog answers it. The page callbacks
 * set pageLoading and expand or collapse the refresh item.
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Most behaviour comes from the base activity; the overrides here supply the layout, title,
 * toolbar flag, analytics labels, parent lookup and the WebView's lifecycle and back-key handling.
 */
public class Custompage826041 extends AndromoActivity {

	/**
	 * Static, so one helper is shared by every instance; the shown code uses it only in
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * The value -1 means not yet resolved; onCreate fills it from ThemeResolver only while it
     * still holds -1.
     */
    int activityIndex = -1;

    private int unusedState = -1;
    /**
     * Chooses which branch handleUrl uses for links that are not app links and have no special
     * scheme. When true, UriUtils decides between loading in the WebView and opening outside. When
     * false, such links load in the WebView and about:blank replays the last URL; only then are
     * sms and smsto links routed through startUriIntent.
     */
    private boolean handleExternalUrls = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can still show
     * the indicator when the menu is built after a load has begun.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and every prompt is answered at
     * once with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    WebView m_webView;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null first, because page callbacks
     * can fire before the menu exists.
     */
    MenuItem m_refreshMenuItem;
    /**
     * Matched in onRequestPermissionsResult; results with any other code go straight to the base
     * class.
     */
    private final static int LOCATION_PERMISSIONS_REQUEST_CODE = 1;
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The callback and origin are stored together when a permission request starts, and are
     * cleared after onRequestPermissionsResult answers them, so the answer reaches the page that
     * asked.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    protected boolean getHandleCustomWindowColor(){ return false; }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get global configuration values
        if ( activityIndex == -1 ) {
            // Resolved before the toolbar title is set, as the following comment requires.
            activityIndex = ThemeResolver.resolve(this);
        }

		// Call this after getting global configuration values
        setToolbarTitle ( R.string.Custompage826041_activity_title );

        // Create the cookie sync manager instance for the web view before it is used.
        CookieSyncManager.createInstance(this);

        // The cast relies on webView1 being a WebView in the webview_main layout that
        // setContentView installs.
        m_webView = (WebView) findViewById(R.id.webView1);
        m_webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is turned on only when the flag is set; otherwise the prompt handler still
        // denies every request.
        if ( geolocationEnabled ) {
            m_webView.getSettings().setGeolocationEnabled(true);
        }
        m_webView.setWebViewClient(new PageWebViewClient());
        // JavaScript and script-opened windows are enabled so that pages can run their scripts.
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        m_webView.getSettings().setLightTouchEnabled(true);
        m_webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package named a.b it becomes
        // "/data/data/a.b/databases/".
        m_webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        m_webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are API 21 calls, so they run only
        // on Lollipop or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixtures of HTTP and HTTPS content (MIXED_CONTENT_COMPATIBILITY_MODE) and third party cookies.
            m_webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(m_webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is set only above ECLAIR_MR1.
            m_webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // wide viewport with overview mode makes a page first appear scaled to the screen width.
        m_webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        m_webView.getSettings().setDisplayZoomControls(false);
        m_webView.getSettings().setSupportZoom(zoomEnabled);
        m_webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        m_webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Add support for downloading files.
        m_webView.setDownloadListener(new DownloadListener() {
            // Three steps are tried in turn: an ACTION_VIEW intent with the URL and MIME type,
            // then opening the URL through IntentUtils when no viewer exists, then a toast when
            // that also finds no app.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Build an intent to view downloaded file
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);

                // See if we have an application installed to handle the file type.
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    // No application supports the file type, so open the url instead.
                    try {
                        IntentUtils.openUrl(m_webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Saved state takes precedence over a page passed in the intent, and that over the default content
        Intent sourceIntent = getIntent();
        // Starts empty; getStringExtra can return null when the extra is absent, and both null and
        // empty fall through to the other branches.
        String pageName = "";
        if ( sourceIntent != null ) {
            pageName = sourceIntent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }
        if ( savedInstanceState == null && pageName != null && !pageName.equals("") ) {
            String url = "file:///android_asset/Custompage826041" + pageName;
            // When recreated, restoreState brings back the history saved by onSaveInstanceState,
            // so the intent's page is not loaded over it.
            m_webView.loadUrl(url);
        } else if ( savedInstanceState != null ) {
            // The WebView's back/forward state is restored after a recreation.
            m_webView.restoreState(savedInstanceState);
        } else {
            // Load the url from the generated resources
            m_webView.loadUrl(getString(R.string.Custompage826041_webview_content));
        }

        // The same container and placement are loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    @Override
    protected void setContentView() {
        // This layout must hold both webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);

    }

    private final class PageChromeClient extends WebChromeClient {
        /**
         * currentQuota and totalUsedQuota are ignored; an estimate of 5 MB, for example, raises
         * the quota to 10 MB.
         */
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater)
        {
            // Allow twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * There are three outcomes: deny at once when geolocation is off, allow at once when both
         * permissions are already granted, or defer the answer until a permission request or the
         * rationale dialog resolves it.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if ( geolocationEnabled  ) {
                // If either ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permissions are not granted, then we need to request
                // dangerous permissions.
                boolean fineLocationPermissionGranted = ContextCompat.checkSelfPermission(Custompage826041.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocationPermissionGranted = ContextCompat.checkSelfPermission(Custompage826041.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse location must be granted; if either is missing, both are
                // requested together.
                if (!fineLocationPermissionGranted || !coarseLocationPermissionGranted)   {

                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult or in a dialog handler and the callback is not in
                    // scope there.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Request permissions directly, unless the OS thinks we should be showing
                    // a reminder why a permission is needed.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage826041.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    Custompage826041.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The system prompt is shown directly when neither permission needs a
                        // rationale, for example on the first request.
                        ActivityCompat.requestPermissions(Custompage826041.this, locationPermissions,
                                LOCATION_PERMISSIONS_REQUEST_CODE);
                    } else {
                        // Explain why the permission is needed before requesting it.
                        String description = getString(R.string.location_permission_request);
                        // Rationale dialog: OK asks for the permissions, while Cancel or
                        // dismissing the dialog denies the stored origin.
                        new android.support.v7.app.AlertDialog.Builder(Custompage826041.this)
                                .setMessage(description)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both button listeners share this switch on which button
                                        // was pressed: positive requests the permissions and
                                        // negative answers the stored callback with a denial.
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Custompage826041.this, locationPermissions,
                                                        LOCATION_PERMISSIONS_REQUEST_CODE);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same switch as the OK listener, so the Cancel button
                                        // takes its negative branch.
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Custompage826041.this, locationPermissions,
                                                        LOCATION_PERMISSIONS_REQUEST_CODE);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        // Back press or a tap outside the dialog cancels it and is
                                        // treated as a denial that is not remembered.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    // The permissions are already held, so the page is allowed at once; the final
                    // false means the grant is not remembered for later requests.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                // Geolocation is disabled for this page, so every origin is denied without a
                // prompt.
                callback.invoke(origin, false, false);
            }
        }
    }



    /**
     * Routes navigations through handleUrl and drives the loading indicator from the page start
     * and finish callbacks.
     */
    private final class PageWebViewClient extends WebViewClient {

        /**
         * Holds the last URL handled or loaded; the about:blank branch of handleUrl replays it.
         */
        String currentUrl = "";

        /**
         * Returns true only if startActivity succeeds. Any exception is caught, not just a missing
         * activity, and a toast is shown only when a non-zero string resource is given.
         */
        private boolean startIntentOrToast(String action, Uri uri, int invalidAppToastRsc) {
            currentUrl = uri.toString();
            boolean result = false;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if ( invalidAppToastRsc != 0 ) {
                    Toast.makeText(getApplicationContext(), invalidAppToastRsc, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Like startIntentOrToast, but IntentUtils builds the intent from the URI and scheme, and
         * failure always shows the no-app toast.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            boolean result = false;
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * links, then the special schemes tel, sms or smsto, mailto, geo, market and vnd.youtube,
         * then the general branch chosen by handleExternalUrls.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            boolean overridden = false;

            // Intercept any URLs that the app handles itself
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always kept out of the WebView; a toast showing the display form of
            // the link appears when it cannot be opened.
            if (UriUtils.isAppLink(uri)) {
                if (! IntentUtils.openAppLink(Custompage826041.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                overridden = true;
                currentUrl = uri.toString();
            }
            // "tel:" specifies a phone number to call.
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                startIntentOrToast(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                overridden = true;
            }
            else if ( !handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.build(uri, 5432);
                startUriIntent(smsUri, scheme);
                overridden = true;
            }
            // "mailto:" defines an e-mail address.
            else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                overridden = true;
            }
            else if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                overridden = true;
            }
            else if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                overridden = true;
            }
            // "vnd.youtube:" links are handed to an app that can open them.
            else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                overridden = true;
            }
            else {
                // The general branch for all other links.
                if ( handleExternalUrls ) {
                    // Opening the link outside the WebView may throw, so track failures.
                    boolean error = true;
                    Uri newUri = null;
                    String newUrl = null;
                    try {
                        // Loadable links go to the WebView by returning false; others are
                        // converted with UriBuilder.toExternalUri and opened outside it.
                        if ( UriUtils.shouldLoadInWebView(uri) ) {
                            // Let the WebView load the URL itself
                            currentUrl = url;
                            overridden = false;
                        } else {
                            // Open the link outside the WebView.
                            newUri = UriBuilder.toExternalUri(uri);
                            newUrl = newUri.toString();
                            try {
                                IntentUtils.openUrl(view.getContext(), newUrl);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            overridden = true;
                            currentUrl = newUrl;
                        }
                        error = false;
                    } catch (Exception e) {
                        // The error flag stays set
                    }
                    // After a failure the toast names the best URL known: the original if it is
                    // WebView-loadable, otherwise the converted URI if one was built, otherwise
                    // the original. The WebView is blocked in every case.
                    if ( error ) {
                        if ( UriUtils.shouldLoadInWebView(uri) ) {
                            String displayableUrl = UriUtils.toDisplayString(uri);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(displayableUrl)), Toast.LENGTH_SHORT).show();
                            overridden = true;
                            currentUrl = url;
                        } else if ( newUri != null ) {
                            // We apparently could not open the newUri
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                            overridden = true;
                            currentUrl = newUrl;
                        }
                        else
                        {
                            // The link could not be prepared for opening
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            overridden = true;
                            currentUrl = url;
                        }
                    }
                } else {
                    // On about:blank, handle the last URL again instead of loading a blank page;
                    // other URLs load normally.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        overridden = false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        Uri URIcurrent = Uri.parse(currentUrl);
                        boolean handlingSpecialUri = false;

                        if ( URIcurrent != null ) {
                            String scheme2 = URIcurrent.getScheme();
                            if ( ! "andromo".equals(scheme2) && ! "tel".equals(scheme2) && ! "mailto".equals(scheme2) &&
                                 ! "geo".equals(scheme2) && ! "market".equals(scheme2) && ! "vnd.youtube".equals(scheme2) &&
                                 ! "sms".equals(scheme2) && ! "smsto".equals(scheme2)) {
                                handlingSpecialUri = false;
                            } else {
                                handlingSpecialUri = true;
                            }
                        }

                        if ( handlingSpecialUri ) {
                            handleUrl(view, URIcurrent);
                            overridden = true;
                        } else {
                            view.loadUrl(currentUrl);
                            overridden = true;
                        }
                    } else {
                        // Any other URL is recorded and loaded by the WebView.
                        currentUrl = url;
                        overridden = false;
                    }
                }
            }
            return overridden;
        }

        /**
         * Marks the page as loading and expands the refresh item, which acts as the loading
         * indicator.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Show the loading indicator
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onLoadResource (WebView view, String url){
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older overload: a non-empty URL is parsed and sent to handleUrl, while a null or
            // empty one is blocked and recorded as the current URL.
            if (url != null && !url.equals("") ) {
                Uri theUri = Uri.parse(url);
                return handleUrl(view, theUri);
            } else {
                currentUrl = url;
                return true;
            }
        }

        /**
         * API 24 overload; it passes the request's Uri to handleUrl, so both overloads apply the
         * same rules.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri theUri = request.getUrl();
            return handleUrl(view, theUri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh item when it exists, and syncs
            // cookies so they are written to storage.
            pageLoading = false;
            if ( m_refreshMenuItem != null ) {
                MenuItemCompat.collapseActionView (m_refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }


        @Override
        public void onReceivedError(
                WebView view,
                int errorCode,
                String description,
                String failingUrl) {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The WebView's back/forward list goes into the same bundle that onCreate gives to
        // restoreState.
        super.onSaveInstanceState(savedInstanceState);

        // Save the WebView state.
        m_webView.saveState(savedInstanceState);
    }

   
   
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the same string resource that the toolbar shows.
        return getString(R.string.Custompage826041_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label used for analytics.
        return "Custom Page";
    }
   

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}


	public void onDelayedAdLoad()
	{
		// The base handling runs first, then the ad is loaded into the same container and
		// placement as in onCreate.
		super.onDelayedAdLoad();

        // Load the ad again
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu for the activity
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is stored for the page callbacks; if a load began before the menu existed,
        // onPageStarted found no item, so the indicator is expanded here instead.
        m_refreshMenuItem = menu.findItem(R.id.refresh);
        if ( pageLoading ) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The item's expanded action view serves as the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void showRefreshIndicator() {
        if (m_refreshMenuItem != null) {
            MenuItemCompat.expandActionView(m_refreshMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Refresh reloads the current page and counts as handled even when no WebView exists.
        if ( itemId == R.id.refresh ) {
            if (m_webView != null) {
                    m_webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        
    }

    protected void onStart() {
    	
        super.onStart();
        

    }
    
    protected void onStop() {
        super.onStop();
        
    }

    // Calls a no-argument WebView method by name, ignoring any failure
    private void invokeWebViewMethod(String name) {
        // Looks up the public no-argument method by name through reflection and calls it; any of
        // the three exceptions is swallowed, so a missing method makes the call do nothing.
        if ( m_webView != null ) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(m_webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            }
            catch (IllegalAccessException e1) {
                // Ignore
            }
            catch (InvocationTargetException e2) {
                // Ignore
            }
        }
    }

    @Override
    protected void onPause() {
        // Pauses the WebView and stops cookie syncing after the base pause; onResume reverses both
        // steps in the same order.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch ( requestCode ) {
            case LOCATION_PERMISSIONS_REQUEST_CODE: {
                // An answer is given only when a geolocation request is pending; otherwise the
                // result goes to the base class.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean permissionsGranted = false;
                    // Access is granted only if every result is granted: [GRANTED, DENIED] gives
                    // false, and an empty array, as from an interrupted request, also counts as
                    // denied.
                    if (grantResults.length > 0) {
                        permissionsGranted = true;
                        for (int aGrantResult : grantResults) {
                            if (aGrantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionsGranted = false;
                                break;
                            }
                        }
                    }

                    // The stored callback is answered once and then cleared, so a later result
                    // cannot answer it again.
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable () {
        // Reachability is decided by the shared helper with the fixed "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // Only defers to the base class; WebView history is handled in onKeyDown, which sees the
        // Back key first.
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is nothing to go back to
        // does the base class handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (m_webView.canGoBack()) {
                m_webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
