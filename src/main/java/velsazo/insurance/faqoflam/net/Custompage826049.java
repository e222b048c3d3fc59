/*
 * Shows one web page inside an activity with a toolbar, a refresh menu item and an ad area. The
 * page comes from a bundled asset path passed in the launching intent, from a saved WebView
 * history, or from a default URL in resources. A nested WebViewClient decides for each navigation
 * whether the WebView loads the URL or hands it to another app, such as the dialer, mail, maps,
 * the store or an external browser. It records the last URL it handled so that an about:blank
 * navigation can replay it. A nested WebChromeClient answers page geolocation prompts and keeps
 * the pending callback and origin in fields until onRequestPermissionsResult completes them.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing, and the refresh item stays
 * expanded while a page is loading.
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

public class Custompage826049 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 means no theme has been resolved yet; onCreate calls ThemeResolver only while the field
     * still holds -1.
     */
    int themeResId = -1;
    private int unusedValue = -1;

    /**
     * When true, URLs that UriUtils says should not load in the WebView are converted and opened
     * outside the app, and sms links take that same path. When false, sms and smsto links go to an
     * intent, and other URLs load in place, with about:blank replaying the last URL.
     */
    private boolean handleExternally = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off, and every page prompt is answered with
     * a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the page's geolocation prompt while a rationale dialog or a system permission request
     * is open, because the answer arrives asynchronously. Only onRequestPermissionsResult clears
     * it; a dialog Cancel answers the callback but leaves the field set.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    private final class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: allow at once when both location permissions are already held; ask
            // the system, possibly after a rationale dialog; or deny when geolocation is off.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Custompage826049.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Custompage826049.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // The third argument is false, so the WebView does not remember the grant for
                    // this origin.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, because the result comes back later
                    // through a listener or onRequestPermissionsResult.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // The rationale dialog is shown when the system reports that an explanation
                    // should be given for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826049.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826049.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system request; its result reaches
                                        // onRequestPermissionsResult with code 1.
                                        ActivityCompat.requestPermissions(Custompage826049.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The Cancel button denies the page immediately.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap denies the
                                // page, the same as Cancel.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage826049.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(dialogCancelListener)
                                .create()
                                .show();

                        // Returns without answering; the dialog listeners answer the callback
                        // later.
                        return;
                    } else {
                        // No explanation is needed, so the system prompt is shown directly.
                        ActivityCompat.requestPermissions(Custompage826049.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates; for example, an estimate of 5 MB gives a
            // quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class WebViewClientImpl extends WebViewClient {

        /**
         * Starts empty and is overwritten by most branches of handleUrlOverride; the about:blank
         * branch replays it.
         */
        String lastUrl = "";

        /**
         * Records the URL before trying, so a failed launch is still replayed later. A thrown
         * exception gives a toast and a false return; an errorMessageId of 0 suppresses the toast.
         * Callers ignore the return value.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            Intent intent;

            try {
                intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e1) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * The intent comes from IntentUtils using both the URI and its scheme; any failure shows a
         * fixed "no app found" toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            Intent intent;

            try {
                intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * when the WebView should load it. The checks run in this order: app links, tel, sms (only
         * when not handling externally), mailto, geo, market, vnd.youtube, and then either the
         * external rules or the in-place rules.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are consumed even when opening them fails; the failure shows a toast with
            // the URI's display form.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage826049.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with the DIAL action, so the
                // dialer shows the number without calling it.
                Uri telUri = UriBuilder.build(UriUtils.toDialUri(uri), 5432);
                launchActionIntent("android.intent.action.DIAL", telUri, R.string.dialer_not_available);
                return true;
            }

            // With handleExternally true, sms links skip this branch and reach the
            // external-handling branch below.
            if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriBuilder.build(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri mailUri = UriBuilder.build(uri, 5418);
                launchActionIntent("android.intent.action.VIEW", mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapUri = UriBuilder.build(uri, 5418);
                launchActionIntent("android.intent.action.VIEW", mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = UriBuilder.build(uri, 5432);
                launchActionIntent("android.intent.action.VIEW", marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriBuilder.build(uri, 5383);
                launchActionIntent("android.intent.action.VIEW", youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            if (handleExternally) {
                Uri convertedUri = null;
                String convertedUrl = null;

                try {
                    // URIs that UriUtils marks as web-view content load in place and become the
                    // replay target.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false; // Load in the web view
                    }

                    // Otherwise the URI is converted and opened through IntentUtils. A missing app
                    // only shows a toast, and the navigation is still consumed.
                    convertedUri = UriBuilder.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast t = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        t.show();
                    }
                    lastUrl = convertedUrl;
                    return true; // Do not load in webview
                } catch (Exception e) {
                    String message = null;

                    if (UriUtils.shouldLoadInWebView(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    } else if (convertedUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri));
                    } else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    if (convertedUri != null) {
                        lastUrl = convertedUrl;
                        return true; // Do not load in webview
                    } else {
                        lastUrl = url;
                        return true; // Do not load in web view
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the previously requested URL
                boolean tryIntent = false;

                // about:blank replays lastUrl. If its scheme is one handled by intents in this
                // method, or "andromo", it is routed through handleUrlOverride again; otherwise
                // the WebView loads it directly.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        tryIntent = true;
                    }
                }

                if (tryIntent) {
                    // lastUri has one of the listed schemes rather than about:blank, so this
                    // recursive call does not come back to this branch.
                    handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL loads in the WebView and is remembered for replay.
                lastUrl = url;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * The request-based callback on API 24 and up uses the same logic as the string overload
         * below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String anUrl) {
            Uri uri = null;

            // A null or empty URL is consumed without loading, and lastUrl is set to that value.
            if (anUrl == null || anUrl.equals("")) {
                lastUrl = anUrl;
                return true;
            }

            uri = Uri.parse(anUrl);

            return handleUrlOverride(view, uri);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Ends the load state, collapses the refresh item and syncs cookies; CookieSyncManager
            // must already exist from onCreate.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Marks loading and expands the refresh item if the menu has been created.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores any
     * failure; it does nothing while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826049_activity_title);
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
        // The parent activity class names come from a string array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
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

        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(Custompage826049.this);
        }

        setToolbarTitle(R.string.Custompage826049_activity_title);

        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
        // use through getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());

        if (geolocationEnabled) {
            // WebView geolocation is only switched on when the flag allows it; otherwise page
            // prompts reach the chrome client and are denied.
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClientImpl());

        // JavaScript may run and may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, named from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP and HTTPS content uses compatibility mode, and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are turned on for versions above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that can view its URL and MIME type. If none
        // exists, the URL goes to IntentUtils.openUrl, and only when that also fails is a toast
        // shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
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

        // Navigation
        String pageUrl = "";

        Intent i = this.getIntent();
        if (i != null) {
            // The extra may be absent, which leaves pageUrl null and falls through to the other
            // branches.
            pageUrl = i.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && pageUrl != null && !pageUrl.equals("")) {
            // Local URL
            pageUrl = "file:///android_asset/Custompage826049" + pageUrl;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage826049_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are loaded into the layout's content ad area with the default placement.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept for the refresh animation; if a page was already loading, it is
        // expanded right away.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad request refills the same content ad area.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and falls back to normal back handling only when
        // there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page; the event is consumed even when there is no WebView.
        if (item.getItemId() == R.id.refresh) {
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
        // Pauses the WebView through reflection and stops cookie syncing, mirroring onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the location request made from the chrome client; other codes, or code 1 with
        // no pending prompt, go to the superclass.
        switch (requestCode) {
            case 1: {
                if (geolocationCallback != null && geolocationOrigin != null) {
                    boolean permissionAllowed = false;
                    // Allowed only when at least one result came back and every result is granted;
                    // an empty array counts as a denial. For example, results of {GRANTED, DENIED}
                    // give false.
                    if (grantResults.length > 0) {
                        permissionAllowed = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionAllowed = false;
                                break;
                            }
                        }
                    }

                    geolocationCallback.invoke(geolocationOrigin, permissionAllowed, false);
                    // Clearing the pending prompt means a later code-1 result with nothing pending
                    // goes to the superclass instead.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the WebView history so onCreate can restore it.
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
        // The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up.
        setContentView(R.layout.webview_main);
    }

}
