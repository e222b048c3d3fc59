/*
 * Shows a configured page in a WebView inside a toolbar activity and sends links with dialer,
 * mail, map, market, video or app-link targets out to other apps as intents. PageWebViewClient
 * decides for each URL whether the WebView loads it, and records the last handled URL in lastUrl.
 * PageChromeClient grants or requests location access; it parks the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until the rationale dialog or onRequestPermissionsResult
 * answers it. The loading flag set by page callbacks lets onCreateOptionsMenu show the busy state
 * if the menu is built mid-load, and lifecycle methods pause, resume and save the WebView
 * alongside cookie syncing.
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

public class Custompage826028 extends AndromoActivity {
    /**
     * A value of -1 means unresolved; onCreate asks ThemeResolver only while it still holds -1.
     */
    int parentIndex = -1;
    WebView webView;
    private int pendingRequestCode = -1;
    /**
     * When true, ordinary links go through UriUtils.shouldLoadInWebView and may open externally;
     * when false, sms/smsto links become intents and other ordinary links load in the WebView.
     */
    private boolean handleIntentsInternally = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can show the busy
     * state.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether PageChromeClient ever
     * grants location to a page.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null; its expanded action
     * view marks a load in progress.
     */
    MenuItem refreshItem;
    /**
     * Set only when location permissions are missing, and cleared by onRequestPermissionsResult
     * after it answers the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
    /**
     * Both permissions are always requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage826028.this.geolocationEnabled) {
                // A result of 0 is PERMISSION_GRANTED; only when both are already granted is the
                // origin answered at once, and the false third argument keeps WebView from
                // remembering the choice.
                if (ContextCompat.checkSelfPermission(Custompage826028.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Custompage826028.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or request so the asynchronous answer can be given to
                // the same origin later.
                Custompage826028.this.pendingGeoCallback = callback;
                Custompage826028.this.pendingGeoOrigin = origin;
                // The rationale dialog appears if the system asks for one for either permission;
                // otherwise the request goes straight out.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826028.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826028.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String string = Custompage826028.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // -2 is the negative button and denies the page; -1 is the positive
                            // button and starts the system request with code 1.
                            switch (which) {
                                case -2:
                                    Custompage826028.this.pendingGeoCallback.invoke(Custompage826028.this.pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Custompage826028.this, Custompage826028.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // The cancel listener covers back or outside-tap dismissal, which hits neither
                    // button, so the page still gets a denial.
                    new android.support.v7.app.AlertDialog.Builder(Custompage826028.this).setMessage(string).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Custompage826028.this.pendingGeoCallback.invoke(Custompage826028.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Custompage826028.this, Custompage826028.locationPermissions, 1);
                return;
            }
            // With geolocation switched off, every origin is denied without asking the user.
            callback.invoke(origin, false, false);
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        String lastUrl;

        /**
         * Starts empty; the about:blank branch parses it to decide what to reopen.
         */
        private PageWebViewClient() {
            this.lastUrl = "";
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // On API 24 and up the request form skips the empty-URL check of the string form and
            // goes straight to handleUrl.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed by returning true, so the WebView loads nothing,
            // and it is still recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, false when
         * the WebView should load it. App links are checked first, then fixed schemes, so tel,
         * mailto, geo, market and vnd.youtube always leave the WebView whatever
         * handleIntentsInternally says.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage826028.this, uri)) {
                    Toast.makeText(Custompage826028.this.getApplicationContext(), Custompage826028.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Converts the tel link with UriUtils.toDialUri and opens the dialer; a missing
                // dialer only shows a toast.
                launchActionIntent("android.intent.action.DIAL", UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage826028.this.handleIntentsInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (!Custompage826028.this.handleIntentsInternally) {
                // This asset URL passes straight to the WebView without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // On about:blank the last recorded URL is replayed: for example, if lastUrl was
                // "mailto:a@b", handleUrl reopens the mail intent instead of showing a blank page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-handle the last URL if it had a scheme that opens outside the WebView
                    boolean externalScheme;
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        externalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    } else {
                        externalScheme = false;
                    }
                    if (externalScheme) {
                        handleUrl(webView, lastUri);
                        return true;
                    }
                    // A last URL with an ordinary scheme is reloaded into the WebView in place of
                    // the blank page.
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastUrl = url;
                return false;
            } else {
                // Both start null so the catch block can tell whether conversion to an external
                // URI had finished when the failure happened.
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // URLs that UriUtils accepts stay in the WebView; anything else is converted
                    // by UriBuilder and opened by another app.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage826028.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Custompage826028.this.getApplicationContext(), Custompage826028.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Custompage826028.this.getApplicationContext(), Custompage826028.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Custompage826028.this.getApplicationContext(), Custompage826028.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                    return true;
                }
            }
        }

        /**
         * lastUrl is set before the launch, so it is recorded even when no activity can take the
         * intent.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Custompage826028.this.startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage826028.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessageId of 0 suppresses the toast; like launchUriIntent, lastUrl is recorded
         * before the launch attempt.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Custompage826028.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Custompage826028.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Marks the load as running and expands the refresh item's action view as a busy
            // indicator.
            Custompage826028.this.loading = true;
            Custompage826028.this.updateStopIcon();
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the busy state set in onPageStarted and flushes cookies to persistent storage
            // through the manager created in onCreate.
            Custompage826028.this.loading = false;
            if (Custompage826028.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Custompage826028.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826028_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with the "material" argument.
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        String stringExtra;
        super.onCreate(bundle);
        if (this.parentIndex == -1) {
            this.parentIndex = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage826028_activity_title);
        // The sync manager must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // WebView geolocation is enabled only when the flag is set; with it off, PageChromeClient
        // also denies every prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases live in the app's own databases directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) hides the on-screen
        // zoom buttons either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads first try a VIEW intent with the URL and its MIME type; if no app takes it,
        // the URL goes to IntentUtils.openUrl, and only if that also fails does a toast appear.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage826028.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(Custompage826028.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so both null and "" mean no page
        // was requested.
        stringExtra = "";
        Intent intent = getIntent();
        if (intent != null) {
            stringExtra = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }
        // Saved WebView state is restored after a recreation, whatever navigation extra is
        // present. Otherwise an explicit page request is loaded.
        if (bundle != null || stringExtra == null || stringExtra.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage826028_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Custompage826028" + stringExtra;
            // A path that leaves the asset folder falls back to the configured default content
            // instead of loading.
            if (isAssetPageUrl(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage826028_webview_content));
            }
        }
        // The content ad goes into contentAdLayout after the page starts; onDelayedAdLoad repeats
        // the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has started, so the busy state is applied here if
        // loading is already true.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateStopIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK; it steps back through WebView history first and only reaches
        // the default handling when no history remains.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // The refresh item is consumed, returning true, even when there is no WebView to reload.
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection, so a missing method is tolerated; cookie
        // syncing stops until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Only request code 1 with a parked geolocation request is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if the result array is non-empty and every entry is 0; an empty
        // array, as from an interrupted request, counts as denial.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != 0) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        // The parked values are read into locals, answered, then cleared, so the next prompt
        // starts from a clean state.
        GeolocationPermissions.Callback callback = this.pendingGeoCallback;
        String origin = this.pendingGeoOrigin;
        callback.invoke(origin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The WebView's history goes into the bundle that onCreate passes to restoreState after
        // recreation.
        this.webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Checks that a page URL points inside the app's asset folder
    private static boolean isAssetPageUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("\\\\", -1)) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod with an empty parameter list finds a public no-argument method such as
                // "onPause", and any lookup or invocation failure is ignored.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator; onPageFinished collapses it
     * again.
     */
    protected final void updateStopIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }
}
