/*
 * Shows a bundled or configured web page in a WebView inside a toolbar activity, and decides for
 * each link whether it loads in place or goes to another app. onCreate configures the WebView and
 * attaches a ChromeClient for storage quotas and location prompts and a UrlNavigationClient for
 * navigation. It then loads saved state, an asset page named by the launching intent, or the
 * default content string. UrlNavigationClient shares the loading flag and refreshItem with the
 * activity to drive the refresh animation, and keeps lastUrl so a later about:blank can replay it.
 * Location prompts park their callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1.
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

/**
 * Page-specific behaviour is supplied through the analytics, toolbar and content-view hooks the
 * base activity calls; the WebView work happens in onCreate and the two inner clients.
 */
public class Custompage826036 extends AndromoActivity {

    /**
     * Both location permissions are asked for together under request code 1; the prompt is granted
     * only when both are held, and onRequestPermissionsResult needs every result granted.
     */
    private final static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is created, so every animation step checks it first.
     */
    MenuItem refreshItem;

    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int contentAdType = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private final static ActivityHelper reachabilityChecker = new ActivityHelper();

    private int navigationState = -1;
    /**
     * When true, links that UriUtils does not keep in the WebView are opened in another app and
     * sms or smsto links skip startIntentForUri; when false, links load in place and about:blank
     * replays lastUrl.
     */
    private boolean openExternally = true;
    /**
     * Remembers that a page started loading, so a menu created later can still show the refresh
     * animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and whether ChromeClient tries to grant location
     * prompts at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives pinch zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Hold the WebView's location request while the system permission dialog is open;
     * onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection so onPause and onResume
     * can forward to the WebView; a null webView, a missing method or a failing call all result in
     * nothing happening.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }
    }

    /**
     * Accepts a page only when, appended to the asset folder, its path has no .. segment, so an
     * intent extra cannot climb out of the folder. The page is appended with no separator:
     * /faq.html gives /android_asset/Custompage826036/faq.html and passes, while /../x.html
     * contains a .. segment and fails.
     */
    private static boolean isWithinAssetFolder(String page) {
        String path = Uri.parse("file:///android_asset/Custompage826036" + page).getPath();
        // A null path is treated as outside the folder.
        if (path == null) {
            return false;
        }
        // Backslashes become slashes before splitting, so a page written with backslashes around
        // .. is caught as well.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view is what shows the loading animation; onPageFinished
     * collapses it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826036_activity_title);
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
        return reachabilityChecker.isParentReachable(this, "material");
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

        // The theme value is resolved only once, so a value already set is kept.
        if (contentAdType == -1) {
            contentAdType = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage826036_activity_title);

        // Creates the CookieSyncManager singleton; getInstance in onPause, onResume and
        // onPageFinished throws if this has not run first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the WebView only when the flag allows it.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlNavigationClient());
        // JavaScript, automatic windows, database and DOM storage are enabled so script-driven
        // pages and their local storage work; the database path is the app's own databases folder
        // built from the package name.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie control exist only from Lollipop,
        // so they sit behind the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions above Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The on-screen zoom buttons stay hidden whatever zoomEnabled is; only pinch zoom follows
        // the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app: first one that views the URL with its MIME type,
        // then IntentUtils.openUrl, and a toast only when neither has a handler.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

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

        // Stays empty when saved state is restored instead of loading a URL.
        String startupUrl = "";
        java.lang.String extraNavigationPage;

        // A missing intent is treated like an empty extra, and both lead to the default content.
        Intent intent = getIntent();
        if (intent != null) {
            extraNavigationPage = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        } else {
            extraNavigationPage = "";
        }

        // Saved state is restored after a recreation, whatever page the intent gives. Otherwise a
        // page that fails the asset check falls back to the default content.
        if (savedInstanceState != null || extraNavigationPage == null || extraNavigationPage.equals("")) {
            if (savedInstanceState != null) {
                // Restores the history that onSaveInstanceState wrote, ignoring any page the
                // intent names.
                webView.restoreState(savedInstanceState);
            } else {
                startupUrl = getString(R.string.Custompage826036_webview_content);
                webView.loadUrl(startupUrl);
            }
        } else if (!isWithinAssetFolder(extraNavigationPage)) {
            // A page that fails isWithinAssetFolder, such as /../x.html, gets the default content
            // instead.
            startupUrl = getString(R.string.Custompage826036_webview_content);
            webView.loadUrl(startupUrl);
        } else {
            // Only pages that passed the check reach here and load from the asset folder.
            startupUrl = "file:///android_asset/Custompage826036" + extraNavigationPage;
            webView.loadUrl(startupUrl);
        }

        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // refreshItem is captured here; if onPageStarted already ran before the menu existed, the
        // animation starts at once.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is nothing to go back to
        // does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item except refresh is left to the base class.
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // Reloading fires onPageStarted again, which restarts the refresh animation.
            webView.reload();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forwards the pause to the WebView and stops cookie syncing; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; any other result goes to the
        // base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array, as when the request is interrupted, counts as denied, and any
            // single denial denies too: with results GRANTED and DENIED, granted ends false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            // WebView Callback
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

            // Cleared so a later result for code 1 cannot answer the same WebView request twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView and restarts cookie syncing stopped in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView history that onCreate restores after recreation.
        super.onSaveInstanceState(outState);
        // Stores the WebView history that onCreate restores.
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
        // The layout set here must contain webView1 and contentAdLayout, which onCreate looks up
        // by id.
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, whatever the current quota: an estimate of
            // 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already held the origin is granted at once, and the false
                // argument means the grant is not retained.
                if (ContextCompat.checkSelfPermission(Custompage826036.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage826036.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Queue the callback and try requesting location permissions
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // With no rationale needed for either permission the system dialog opens
                    // straight away; otherwise an explanation dialog comes first and OK leads to
                    // the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage826036.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage826036.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No explanation needed; just fire off the permission request...
                        ActivityCompat.requestPermissions(Custompage826036.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permissions, whose outcome arrives in
                                // onRequestPermissionsResult; Cancel denies the parked origin
                                // directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage826036.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button denies the origin as Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage826036.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation off every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each navigation goes and keeps the loading flag and refresh animation in step
     * with page loads.
     */
    private final class UrlNavigationClient extends WebViewClient {

        /**
         * Last URL this client handled or let load; the about:blank branch reads it to replay the
         * previous link.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading, stops the animation and syncs cookies so those set by the finished
            // page are stored.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before animating so a menu created mid-load can pick it up.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and remembered; anything else is parsed and shares
            // handleUrlOverride with the request-based variant.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * WebView calls this request-based variant from Android N; both variants end in
         * handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returns true when this client dealt with the URL itself, which stops the WebView loading
         * it, and false to let the WebView load it. Checks run in order: app links, tel, sms or
         * smsto when openExternally is off, mailto, geo, market and vnd.youtube, then the general
         * case; special schemes are rebuilt with UriBuilder.build before an intent is sent.
         */
        private boolean handleUrlOverride(WebView view, Uri parsed) {
            final String scheme = parsed.getScheme();
            final String url = parsed.toString();

            // App links go to IntentUtils.openAppLink; a failure only shows a toast, and the
            // WebView still does not load the link.
            if (UriUtils.isAppLink(parsed)) {
                if (!IntentUtils.openAppLink(Custompage826036.this, parsed)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsed)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = parsed.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(
                        Intent.ACTION_DIAL,
                        UriBuilder.build(UriUtils.toDialUri(parsed), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto reach this only when openExternally is false; otherwise they fall
                // through to the external handling below.
                Uri uri = UriBuilder.build(parsed, 5432);
                startIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri uri = UriBuilder.build(parsed, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri uri = UriBuilder.build(parsed, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri uri = UriBuilder.build(parsed, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uri = UriBuilder.build(parsed, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                if (openExternally) {
                    // Filter and open in an external app
                    Uri uri = null;
                    try {
                        // URLs UriUtils keeps in the WebView return false and load in place; the
                        // rest are converted with toExternalUri and opened in another app, and a
                        // missing app only shows a toast while the WebView stays blocked.
                        if (UriUtils.shouldLoadInWebView(parsed)) {
                            this.lastUrl = url;
                            return false;
                        }

                        uri = UriBuilder.toExternalUri(parsed);

                        String result = uri.toString();

                        try {
                            IntentUtils.openUrl(view.getContext(), result);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = result;
                        return true;
                    } catch (Exception ex) {
                        // Every failure here returns true. The toast names the original URL when
                        // it belongs in the WebView or no external form was built, and the
                        // external form when one was.
                        if (UriUtils.shouldLoadInWebView(parsed)) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(parsed))),
                                    Toast.LENGTH_SHORT).show();
                        } else if (uri != null) {
                            // Failed to launch this URL in another application
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = uri.toString();
                            return true;
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsed)),
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;
                        return true;
                    }
                } else {
                    // In in-app mode the webkit asset folder URL always loads in place.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // Re-handle the last URL if its scheme is handled by the app, otherwise reload it
                        Uri uri = Uri.parse(lastUrl);
                        boolean handledByApp = false;

                        if (uri != null) {
                            String lastScheme = uri.getScheme();
                            if ("andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme)) {

                                handledByApp = true;
                            }
                        }

                        if (handledByApp) {
                            handleUrlOverride(view, uri);
                        } else {
                            view.loadUrl(lastUrl);
                        }

                        return true;
                    } else {
                        // Any other URL loads in place and is remembered for a later about:blank.
                        lastUrl = url;
                        return false;
                    }
                }
            }
        }

        /**
         * Records the URI as lastUrl before trying, so about:blank can replay it even when no app
         * takes it; the intent comes from IntentUtils.createIntent with the scheme, and any
         * exception shows a generic toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a plain action intent; an errorMessage of 0 suppresses the toast when
         * no app takes the intent.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }
}
