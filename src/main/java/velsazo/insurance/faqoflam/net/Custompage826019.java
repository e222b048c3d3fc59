/*
 * Hosts a WebView that shows either an asset page named by an intent extra, a default page from a
 * string resource, or the history saved before the activity was recreated, after onCreate sets up
 * JavaScript, storage, cookies, zoom and downloads. Every navigation request goes through
 * CustomWebViewClient.handleUrlOverride, which hands special schemes and app links to other apps
 * through intents and decides whether other URLs stay in the WebView or open externally, recording
 * the last handled URL in currentUrl. Page start and finish callbacks flip the loading flag, which
 * drives whether the refresh menu item's action view is expanded. Page geolocation prompts are
 * parked in pendingGeoCallback and pendingGeoOrigin while runtime location permission is
 * requested, then answered in onRequestPermissionsResult. Pause and resume are forwarded to the
 * WebView and to CookieSyncManager.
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
import java.lang.reflect.Method;

public class Custompage826019 extends AndromoActivity {

    /**
     * Static, so one helper is shared by every instance; it is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Both permissions are requested together, and onRequestPermissionsResult reports a grant to
     * the page only when every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means not yet resolved; onCreate replaces it through ThemeResolver.resolve only while it
     * still holds -1.
     */
    int sessionKey = -1;
    WebView webView;
    MenuItem refreshItem;
    private int lastRequestCode = -1;
    /**
     * While true, links that are neither app links nor one of the handled schemes are sent to an
     * outside app unless UriUtils.shouldLoadInWebView accepts them, and sms links take that same
     * path instead of the internal sms branch.
     */
    private boolean useExternalHandler = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * indicator when the menu is built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client refuses every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all set
     * together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static final int REQUEST_LOCATION = 1;
    /**
     * Filled only when a page asks for location and runtime permission is missing; consumed and
     * reset to null once the permission result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invoke WebView method via reflection, if it's supported by current API. Used for onResume and onPause.
    private void invokeWebViewMethod(String name) {
        // When webView is still null the call does nothing.
        if(webView != null) {
            try {
                // getMethod finds a public no-argument method by name; if the running API level
                // lacks it, the NoSuchMethodException is swallowed and the call is a no-op, and
                // exceptions thrown by the method itself are swallowed too.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Icon loading indicator
    protected final void showLoadingIndicator() {
        // refreshItem stays null until onCreateOptionsMenu runs, so a page that starts loading
        // before the menu exists shows no indicator until that method checks the loading flag.
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826019_activity_title);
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
        // The names of the activities that may act as this activity's parent come from the
        // activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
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

        // Init session key
        if(sessionKey == -1) {
            // Guarded by -1 so a value already set on this instance is kept.
            sessionKey = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage826019_activity_title);

        // createInstance must run before the getInstance calls in onPause, onResume and
        // onPageFinished; getInstance throws IllegalStateException if it was never created.
        CookieSyncManager.createInstance(this);

        // Wire views from XML
        webView = (WebView) findViewById(R.id.webView1);

        final CustomChromeClient webChromeClient = new CustomChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // Geolocation is switched on in the settings only when the flag allows it, matching the
        // prompt handling in CustomChromeClient.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());

        // JavaScript is on and may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Setup WebView storage settings
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, giving the app's private
        // databases folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow loading mixed content, and enable third party cookies for api level 21+.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, and
            // third-party cookies are accepted for this WebView; both calls exist only from
            // Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins for api level 8+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that views the URL with the reported MIME type; if none
        // exists the URL goes to IntentUtils.openUrl, and if that also finds no activity a short
        // toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests both null
        // and empty.
        String startPage = "";

        Intent launchedViaIntent = getIntent();
        if(launchedViaIntent != null) {
            startPage = launchedViaIntent.getStringExtra("appmaker.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        // The precedence is saved WebView state after a recreation, then the intent page, then the
        // default page.
        if (savedInstanceState == null && startPage != null && !startPage.equals("")) {
            // Start page of view was passed via intent extra. Used in navigation menu.
            String startPageUrl = "file:///android_asset/" + "Custompage826019" + startPage;
            webView.loadUrl(startPageUrl);
        } else if (savedInstanceState != null) {
            // Restore WebView state on re-create
            webView.restoreState(savedInstanceState);
        } else {
            // Set default start page
            webView.loadUrl(getString(R.string.Custompage826019_webview_content));
        }


        // Load banner ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout from the webview_main layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT_BANNER);

    }

    // Main menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // Covers a load that started before the menu was created, when showLoadingIndicator from
        // onPageStarted found refreshItem still null.
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Load banner ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Repeats the banner load from onCreate into the same layout when the parent class signals
        // a delayed ad load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT_BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    // Options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // A reload fires onPageStarted again, which expands the refresh item until
                    // onPageFinished collapses it.
                    webView.reload();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Looked up by name through invokeWebViewMethod, so API levels lacking WebView.onPause
        // simply skip the call.
        invokeWebViewMethod("onPause");

        // Paired with startSync in onResume so cookie syncing stops while the activity is in the
        // background.
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A location result with no parked callback, for example one requested elsewhere, is
            // passed on to the parent class.
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if(pendingGeoCallback != null && pendingGeoOrigin != null) {

                    // Starting from false for an empty array treats a cancelled request as a
                    // denial; for example {GRANTED, DENIED} breaks out with false, and {GRANTED,
                    // GRANTED} stays true.
                    boolean allPermissionsGranted = grantResults.length > 0; // Don't allow empty arrays
                    for(int grantResult : grantResults) {
                        if(grantResult != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }

                    // The third argument false tells the WebView not to remember the decision; the
                    // fields are then cleared so a later result cannot answer the same prompt
                    // twice.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
            // Ends the REQUEST_LOCATION case after its block so it does not fall into default.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause, resuming the WebView through reflection and restarting cookie syncing.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    // Retain WebView state on re-create
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The back/forward list is written here and read back by restoreState in onCreate.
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

    @Override
    protected void setContentView() {
        // Supplies the webview_main layout that holds the webView1 and contentAdLayout views
        // looked up in onCreate.
        setContentView(R.layout.webview_main);
    }

    /** Custom handler for WebViewChrome */
    private final class CustomChromeClient extends WebChromeClient {

        // Fix for QuotaExceededError with local storage
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its storage quota the new quota is twice the estimated
            // size, so an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // Location counts as granted only when fine and coarse location are both held;
                // missing either one leads to a request.
                if(ContextCompat.checkSelfPermission(Custompage826019.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Custompage826019.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Location permissions are not granted - request them
                    
                    pendingGeoCallback = callback;
                    // Stored before asking so that onRequestPermissionsResult or the rationale
                    // dialog can answer the page later.
                    pendingGeoOrigin = origin;

                    // Without a rationale to show for either permission the system dialog is
                    // requested directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage826019.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage826019.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Request permission
                        ActivityCompat.requestPermissions(Custompage826019.this, locationPermissions, REQUEST_LOCATION);
                        
                    } else {

                        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both dialog buttons share this listener, and the button id tells
                                // them apart: OK starts the permission request, Cancel refuses the
                                // page.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Custompage826019.this, locationPermissions, REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap refuses location the
                        // same way as Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Show "why location permissions required" notice
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage826019.this);
                        builder.setMessage(getString(R.string.location_permission_request));
                        builder.setPositiveButton(android.R.string.ok, positiveListener);
                        builder.setNegativeButton(android.R.string.cancel, positiveListener);
                        builder.setOnCancelListener(cancelListener);

                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    // Location permissions are already granted - allow site access
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is not enabled - refuse everything
                callback.invoke(origin, false, false);
            }
        }
    }

    /** Custom web client that launches market and other external links with the matching app */
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL handled by this client, starting empty; the about:blank branch of
         * handleUrlOverride uses it to reload the page or send the link back out.
         */
        String currentUrl = "";

        /**
         * Builds the intent through IntentUtils.createIntent, which from handleUrlOverride
         * receives the URI scheme as the action; returns true when an activity starts, and any
         * exception leads to a generic toast and false.
         */
        private boolean launchIntentFromUri(Uri uri, String intentAction) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, intentAction);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Unable to open link with application - display generic error message
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Like launchIntentFromUri but with a plain Intent; passing 0 as errorStringId suppresses
         * the toast on failure.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int errorStringId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Unable to open link with application - display error message
                if(errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag, collapses the refresh item if the menu exists, and syncs cookies so
            // the page's cookies are written out.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Requests on API 24 and above carry a Uri already, so they skip the string parsing
            // done by the older overload.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and answered with true, so the WebView loads
            // nothing.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                currentUrl = url;
                return true;
            }
        }

        // Handle overriding of url loading
        private boolean handleUrlOverride(WebView view, Uri url) {
            // Branch order matters: app links first, then each special scheme, then the
            // useExternalHandler branch, which returns in every path, so the webkit-asset and
            // about:blank branches are reached only when useExternalHandler is false. Returning
            // true keeps the WebView from loading the URL.
            String scheme = url.getScheme();
            String urlString = url.toString();

            if(UriUtils.isAppLink(url)) {
                // Link to external activity - launch resolved url

                if(!IntentUtils.openAppLink(Custompage826019.this, url)) {
                    // Unable to open link with application - display error message
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = url.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // Link to dialer with specified number
                launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            } else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // If webview is set to use internal sms launch and link is sms:, launch sms activity
                launchIntentFromUri(UriBuilder.build(url, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                // Link to email with specified address
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(url, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                // Link to map with specified address or coordinates
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                // Link to market application
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                // Link to YouTube video
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(useExternalHandler) {
                // Open other links externally with an escaped url, unless they are meant for the WebView
                Uri escapedUrl = null;
                String escapedUrlString = null;
                try {
                    // URLs meant for the WebView return false so the WebView loads them itself.
                    if(UriUtils.shouldLoadInWebView(url)) {
                        // Link is handled by default implementation
                        currentUrl = urlString;
                        return false; // Use internal WebView
                    } else {
                        // Escape url
                        escapedUrl = UriBuilder.toExternalUri(url);
                        escapedUrlString = escapedUrl.toString();

                        try {
                            IntentUtils.openUrl(view.getContext(), escapedUrlString);
                        } catch (ActivityNotFoundException ex) {
                            // Unable to open link with application - display generic error message
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        currentUrl = escapedUrlString;
                        return true; // Don't use internal WebView
                    }
                } catch(Exception e) {
                    // Unknown error at parsing / escaping url
                    if(UriUtils.shouldLoadInWebView(url)) {
                        // Link meant for the WebView
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                    } else if(escapedUrl != null) {
                        // Link to unknown handler with escaped url
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(escapedUrl)), Toast.LENGTH_SHORT).show();
                        currentUrl = escapedUrlString;
                        return true;
                    } else {
                        // Link to unknown handler with unparsed url
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = urlString;
                    return true;
                }
            } else if("file:///android_asset/webkit/".equals(urlString)) {
                // Always load local android_asset/webkit - handled by default implementation
                return false;
            } else if("about:blank".equalsIgnoreCase(urlString)) {
                // Reload last loaded url if it exists
                Uri lastUrl = Uri.parse(currentUrl);

                // Check if last url was a link with a specially handled scheme
                boolean lastWasExternal = false;
                if(lastUrl != null) {
                    String lastScheme = lastUrl.getScheme();
                    // Only the schemes listed here are treated as links handed to outside apps.
                    lastWasExternal = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if(lastWasExternal) {
                    // handle last url as external link (recursion can happen!)
                    handleUrlOverride(view, lastUrl);
                    return true;
                } else {
                    // handle last url internally
                    view.loadUrl(currentUrl);
                    return true; // Don't use internal WebView
                }
            } else {
                // Use default implementation (internal WebView)
                currentUrl = urlString;
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning the default response, which is null, lets every request load normally.
            return super.shouldInterceptRequest(view, url);
        }
    }
}
