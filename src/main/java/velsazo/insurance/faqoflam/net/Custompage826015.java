/*
 * Shows one page in a WebView. onCreate sets up the WebView and chooses what to load: saved state,
 * then an asset path from an intent extra, then a default string resource. PageWebViewClient
 * routes each navigation. Links with special schemes go to other apps through intents; other links
 * stay in the WebView or open outside it, depending on handleExternalLinks. It keeps lastUrl so
 * that an about:blank navigation can replay the previous target. PageChromeClient parks a
 * geolocation request in geoCallback and geoOrigin, and onRequestPermissionsResult later answers
 * and clears them. Page start and finish events set pageLoading and expand or collapse the refresh
 * menu item.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage826015 extends AndromoActivity {
    /**
     * -1 means no style has been resolved yet; onCreate calls ThemeResolver only while the field
     * still holds -1.
     */
    int styleResId = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Static, so every instance shares one helper; it is used only to decide whether the parent
     * screen is reachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private int pendingRequestCode = -1;
    /**
     * While true, any link without a special scheme goes through the external-link branch of
     * handleUrlOverride. The sms/smsto branch and the asset/about:blank branches are reached only
     * when this is false.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * built during a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * As initialised, onCreate leaves WebView geolocation off and
     * onGeolocationPermissionsShowPrompt takes its denial branch.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The WebView callback and origin of a location prompt still waiting for the runtime
     * permission result. They are set in the chrome client and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the only code
     * onRequestPermissionsResult answers itself.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup and invocation
     * failures are swallowed, so a missing method makes this a no-op. It does nothing before
     * webView is assigned.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the literal "material".
        return Custompage826015.navigationHelper.isParentReachable( this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826015_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the same bundle, which onCreate hands to
        // restoreState after recreation.
        webView.saveState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (styleResId == -1) {
            // Runs only on the first creation of this instance; a resolved id is not resolved
            // again.
            styleResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage826015_activity_title);
        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance; those calls depend on this running first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // Geolocation is switched on in settings only when the flag is set; the prompt handler
        // checks the same flag again.
        if(this.geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled and may open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // For a package named a.b this gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are turned on only above API level 7 (ECLAIR_MR1).
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // Hands each download to any app that can view that URL and MIME type. If none exists
            // it tries a browser, and if that also fails it shows a toast. No file is fetched by
            // the WebView itself.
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

        // Load precedence: saved state after a recreation, then a non-empty NAVIGATION_PAGE extra,
        // then the default content string. getStringExtra returns null when the extra is
        // absent, hence the null check below.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        if(savedInstanceState == null && page != null && !page.equals("")) {
            String pageUrl = "file:///android_asset/Custompage826015" + page;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage826015_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView history first. Only when there is nothing to go back to does
            // the key reach the activity.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The item is cached for refreshMenuItemState and onPageFinished; until this runs it is
        // null and both skip it.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // onPageStarted may have fired before the menu existed, when its expand call found no
        // item, so the loading state is applied now.
        if (pageLoading)
            refreshMenuItemState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            // The refresh press is reported as handled even when webView is null.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing while the activity is not
        // in the foreground; onResume reverses both in the same order.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
     * nothing before the menu is created.
     */
    protected final void refreshMenuItemState() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates: an estimate of 1 MB raises the quota to 2
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){
            if(Custompage826015.this.geolocationEnabled) {
                // Both location permissions must already be held to answer at once. The third
                // argument false asks the WebView not to remember the grant for the origin.
                if (ContextCompat.checkSelfPermission(Custompage826015.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage826015.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // we already have permission, grant dialog-less
                    callback.invoke(origin, true, false);
                }

                else {
                    // The request is parked so the dialog listeners or onRequestPermissionsResult
                    // can answer it later; a newer prompt overwrites an older pending one.
                    Custompage826015.this.geoCallback = callback;
                    Custompage826015.this.geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826015.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage826015.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // show rationale dialog

                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses code 1, so the result comes back to the
                                        // case 1 branch of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Custompage826015.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // pass denial back to webview
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button counts as a denial, just as
                        // Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // pass denial back to webview
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage826015.this);
                        builder.setMessage(msg)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // no rationale needed, prompt for permission
                        ActivityCompat.requestPermissions(Custompage826015.this, locationPermissions, 1);
                    }
                }
            }
            // not enabled
            else {
                // With geolocation disabled, the origin is refused at once without touching
                // runtime permissions.
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If no prompt is pending, the case 1 block skips its break and falls through to
                // default, so the superclass still sees the result.
                if(geoCallback != null && geoOrigin != null) {
                    if (grantResults.length > 0) {
                        boolean hasPermission = true;
                        // Every result must be granted: results [GRANTED, DENIED] give false.
                        for (int grantResult : grantResults) {
                            if(grantResult != PackageManager.PERMISSION_GRANTED)
                                hasPermission = false;
                        }
                        geoCallback.invoke(geoOrigin, hasPermission, false);
                    } else {
                        // An empty results array (an interrupted request) is passed back as a
                        // denial.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                    // Clearing the pending pair means a later result with code 1 reaches the
                    // superclass instead of answering an old callback.
                    this.geoCallback = null;
                    this.geoOrigin = null;

                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The most recent navigation target. It starts empty and is replayed when the WebView asks
         * to load about:blank.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback from API 24 uses the same routing as the string overload.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed rather than loaded, and lastUrl takes that value,
            // which may be null.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Branches are tested in order, so app links and tel always
         * win over the handleExternalLinks branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (IntentUtils.openAppLink(Custompage826015.this, uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still places
                // the call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when handleExternalLinks is false; with it true, sms links go
                // through the external-link branch.
                startIntentForUri(UriBuilder.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalLinks) {
                Uri externalUri = null;
                String destUrl = null;
                try {
                    // URLs judged loadable in place stay in the WebView and are remembered in
                    // lastUrl.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    // Everything else is converted to an external URI and opened outside the app.
                    // A missing browser gives a toast, but the link still counts as handled.
                    externalUri = UriBuilder.toExternalUri(uri);
                    destUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), destUrl);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = destUrl;
                    return true;
                } catch(Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = destUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This exact internal asset URL is loaded in the WebView without being recorded in
                // lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // about:blank replays the previous target. If lastUrl was "tel:123", the recursive
                // call dispatches it to the tel branch again; an ordinary web URL is loaded
                // straight into the WebView instead.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleWithIntent = false;

                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme)) {
                        handleWithIntent = true;
                    }
                }
                if (handleWithIntent) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL loads in the WebView and becomes the new lastUrl.
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * Records the target before trying, so about:blank can replay it even if no app handled
         * it. A fallbackMessage of 0 suppresses the toast, and callers ignore the return value.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch(Exception e) {
                if (fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent from the URI and scheme through IntentUtils; any failure, including a
         * missing app, gives the generic toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item and pushes cookies to storage at
            // once rather than waiting for the next periodic sync.
            pageLoading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.collapseActionView(refreshMenuItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag before expanding the item, so onCreateOptionsMenu can still apply the
            // loading state if the menu is not built yet.
            pageLoading = true;
            refreshMenuItemState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Passes every request through to the default behaviour; nothing is intercepted or
         * replaced.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
