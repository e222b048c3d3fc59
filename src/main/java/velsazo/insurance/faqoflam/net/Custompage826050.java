/*
 * Shows a web page inside a WebView and decides, link by link, whether the WebView loads it or
 * another app opens it. CustomWebViewClient routes each navigation by scheme, and its lastUrl
 * field remembers the last address seen so that a later about:blank can be resolved.
 * CustomWebChromeClient answers the site's geolocation prompts; when runtime permission is needed,
 * it parks the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. The pageLoading flag and refreshItem together drive the
 * loading indicator; because the menu may be created after a load has started, onCreateOptionsMenu
 * checks the flag and starts the indicator late. onCreate must configure and attach both clients
 * before the first load so that the first navigation is routed too.
 */
package velsazo.insurance.faqoflam.net;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Custompage826050 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only if every entry in this array was granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * A shared static helper; isParentReachable uses it to decide whether up navigation to a
     * parent activity is possible.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * This stays null until onCreateOptionsMenu runs, so every page callback checks it for null
     * before animating it.
     */
    MenuItem refreshItem;
    /**
     * The value -1 means unresolved; onCreate fills it once from ThemeResolver.
     */
    int pageConfig = -1;
    private int unusedCode = -1;
    WebView webView;
    /**
     * When true, addresses that UriUtils says should not load in the WebView are converted and
     * handed to other apps. The flag also decides whether sms links get their own intent or fall
     * into that external branch.
     */
    private boolean handleExternally = true;
    /**
     * This is set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can
     * still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * This flag gates both the WebView geolocation setting in onCreate and the prompt handling;
     * while it is false, every site request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * These hold the WebView's geolocation prompt across the asynchronous permission request. They
     * are set together and cleared together after the answer.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Expanding the refresh item's action view shows the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Returning false lets the WebView load the address, and returning true means the activity
     * consumed it. lastUrl starts empty and is updated on almost every path, so the blank-page
     * branch can replay or reload the previous target.
     */
    private final class CustomWebViewClient extends WebViewClient {
        String lastUrl;

        private CustomWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * On older platforms this path is used, and it receives a string. A null or empty address
         * is consumed without any navigation.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Newer platforms pass a request object; only its URL matters, and it goes through the
         * same routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            Uri uri = null;
            String uriStr = null;
            String urlStr = url.toString();
            boolean ignoreOthers = false;
            boolean retVal;

            // App links are tested before any scheme check, so a link that qualifies as an app
            // link never reaches the scheme cases below. It is consumed even when opening fails,
            // and in that case only a toast is shown.
            if (UriUtils.isAppLink(url)) {
                retVal = IntentUtils.openAppLink(Custompage826050.this, url);
                if (!retVal) {
                    Toast.makeText(Custompage826050.this.getApplicationContext(), Custompage826050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(url)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url.toString();
                return true;
            }

            // The DIAL action opens the dialer with the number filled in, without placing the
            // call.
            if ("tel".equals(scheme)) {
                launchActionIntent("android.intent.action.DIAL", UriBuilder.build(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            }

            // Sms links get their own intent only when handleExternally is false; otherwise they
            // fall through to the external branch below.
            if (!Custompage826050.this.handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriBuilder.build(url, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(url, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Addresses that UriUtils says belong in the WebView are loaded there. Any other
            // address is converted and opened elsewhere, and it counts as consumed even when no
            // app can take it.
            if (Custompage826050.this.handleExternally) {
                String errorMessage = "";
                try {
                    if (UriUtils.shouldLoadInWebView(url)) {
                        this.lastUrl = urlStr;
                        return false;
                    }
                    uri = UriBuilder.toExternalUri(url);
                    uriStr = uri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), uriStr);
                    } catch (ActivityNotFoundException ene) {
                        Toast.makeText(Custompage826050.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = uriStr;
                    return true;
                } catch (Exception e5) {
                    // Report the most specific address that could be resolved
                    String failedUrl = urlStr;
                    if (UriUtils.shouldLoadInWebView(url)) {
                        errorMessage = Custompage826050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(url))});
                    } else if (uri != null) {
                        errorMessage = Custompage826050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)});
                        failedUrl = uriStr;
                    } else {
                        errorMessage = Custompage826050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(url)});
                    }
                    Toast.makeText(Custompage826050.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    this.lastUrl = failedUrl;
                    return true;
                }
            }
            // This asset address loads without updating lastUrl, so a blank page that follows
            // still refers to the link before it.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }
            // Any other non-blank address loads in the WebView and becomes the new lastUrl.
            if (!"about:blank".equalsIgnoreCase(urlStr)) {
                this.lastUrl = urlStr;
                return false;
            } else {
                // A blank page follows a link that was handed to another app; retry or reload the previous address
                boolean lastUrlHandled = false;
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // Only schemes that the branches above hand to other apps, plus andromo, count
                    // as handled. For example, if lastUrl is "tel:555" when a blank page arrives,
                    // the dialer is launched again. Any other previous address is simply reloaded
                    // in the WebView.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        ignoreOthers = true;
                    }
                    lastUrlHandled = ignoreOthers;
                }
                if (lastUrlHandled) {
                    // lastUri carries one of the listed schemes, so it is never about:blank and
                    // this recursive call cannot reach this branch again.
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
        }

        /**
         * lastUrl is recorded before the launch, so a failed launch is still remembered. Any
         * exception shows errorMsg unless it is 0. Callers ignore the boolean and return true
         * themselves.
         */
        private boolean launchActionIntent(String action, Uri data, int errorMsg) {
            this.lastUrl = data.toString();
            try {
                Custompage826050.this.startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                if (errorMsg != 0) {
                    Toast.makeText(Custompage826050.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Sms and smsto links build their intent through IntentUtils.createIntent, which receives
         * the scheme. A failure always shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri data, String scheme) {
            this.lastUrl = data.toString();
            try {
                Custompage826050.this.startActivity(IntentUtils.createIntent(data, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage826050.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Requests are not intercepted; the default response is passed through.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Marks the page as loading and shows the indicator if the menu already exists.
         */
        public final void onPageStarted(WebView view, String url, Bitmap facIcon) {
            Custompage826050.this.pageLoading = true;
            Custompage826050.this.startRefreshAnimation();
        }

        /**
         * Clears the loading state, hides the indicator and asks CookieSyncManager to write
         * cookies to storage, so session cookies from the finished page are kept.
         */
        public final void onPageFinished(WebView view, String url) {
            Custompage826050.this.pageLoading = false;
            if (Custompage826050.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Custompage826050.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        private CustomWebChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The site is granted twice its estimated size; for an estimate of 5 MB, the quota
            // becomes 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Answers right away when both permissions are already granted (0 is PERMISSION_GRANTED).
         * Otherwise it stores the callback and either explains the request in a dialog or asks
         * directly, and onRequestPermissionsResult gives the final answer. The last argument false
         * means the WebView does not remember the decision.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage826050.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage826050.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Custompage826050.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Custompage826050.this.pendingGeoCallback = callback;
                Custompage826050.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826050.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826050.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Custompage826050.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // In DialogInterface, -2 is the negative button and -1 the positive
                            // button. Cancel denies at once, and OK starts the system permission
                            // request.
                            switch (which) {
                                case -2:
                                    Custompage826050.this.pendingGeoCallback.invoke(Custompage826050.this.pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Custompage826050.this, Custompage826050.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog also denies, so the WebView prompt still gets an
                    // answer.
                    new android.support.v7.app.AlertDialog.Builder(Custompage826050.this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoClickListener).setNegativeButton(android.R.string.cancel, yesNoClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Custompage826050.this.pendingGeoCallback.invoke(Custompage826050.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Custompage826050.this, locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826050_activity_title);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 with a pending prompt are handled here. An empty
        // grantResults array, as after an interrupted request, counts as a denial; results of [0,
        // -1] also deny, because one permission was refused.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Location is granted only when every requested permission was granted
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int res : grantResults) {
                    if (res != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields keeps a later result from answering a prompt that was already
            // settled.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        // Other request codes go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Calls a no-argument WebView method by name through reflection. If the method is missing or
     * the call fails, the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e3) {
            } catch (InvocationTargetException e4) {
            }
        }
    }

    /**
     * Pauses the WebView and stops cookie syncing while the activity is in the background;
     * onResume reverses both steps.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The clients and settings are applied before any load call, so the first navigation already
     * uses the custom routing and settings.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.pageConfig == -1) {
            this.pageConfig = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage826050_activity_title);
        // CookieSyncManager must exist before onResume and onPageFinished call getInstance, so it
        // is created here.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, the mixed-content mode is set and third-party cookies are accepted for
        // this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // With zoom enabled, pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download first tries an app that views its MIME type, then falls back to opening the
        // URL. Only if both fail does the user see a toast.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage826050.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(Custompage826050.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra leaves navigationPage null, which the check below treats like an
            // empty string.
            navigationPage = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }
        // After a recreation saved history is restored; without a navigation page the default
        // content loads. Either way the content ad loads before returning.
        if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage826050_webview_content));
            }
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
            return;

        }
        this.webView.loadUrl("file:///android_asset/Custompage826050" + navigationPage);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history so onCreate can restore it.
        this.webView.saveState(outState);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured here for the page callbacks. If a load is already under
        // way, the indicator starts now instead of waiting for the next onPageStarted.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable() {
        // Reachability is checked by the shared helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the superclass signals a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page and reports the item as handled, even when there is no
        // WebView to reload.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // keyCode 4 is KEYCODE_BACK. Back first walks the WebView history, and the key is passed
        // on to leave the activity only when there is no history left.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }
}
