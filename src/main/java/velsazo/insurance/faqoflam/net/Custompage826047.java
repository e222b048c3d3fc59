/*
 * Shows one custom page in a WebView, with a toolbar refresh item and an ad slot. onCreate
 * configures the WebView and attaches ChromeClient, which handles storage quota and geolocation
 * prompts, and PageClient, which routes links and tracks loading. It then loads an asset page
 * named by an intent extra, the saved WebView state, or a URL from a string resource.
 * PageClient.handleUrl decides for each link whether the WebView loads it or an Intent hands it to
 * another app, and records the last handled link so an about:blank load can retry it. A
 * geolocation prompt keeps its callback and origin in two fields until the user's answer comes
 * back through a dialog or onRequestPermissionsResult.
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

public class Custompage826047 extends AndromoActivity {
    private static AndromoActivity.ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks before
     * answering a pending prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int sectionId = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;

    private int pendingCode = -1;
    /**
     * While true, sms and smsto links skip their own branch in handleUrl and reach the
     * external-open branch instead.
     */
    private boolean openExternally = true;
    private boolean pageLoading = false;
    /**
     * While false, the WebView setting is never turned on and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a prompt's callback across the asynchronous dialog or permission request;
     * onRequestPermissionsResult clears it once answered.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Answers WebView storage-quota and geolocation requests on behalf of the page.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the page's estimate, so a 5 MB estimate gets a 10 MB quota; the current
            // and total quotas are not consulted.
            updater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Stays true only when both permissions are already granted, so the origin can be
                // answered at once.
                boolean briefShown = true;
                if (ContextCompat.checkSelfPermission(Custompage826047.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Custompage826047.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Kept so the dialog listeners or the permission result can answer the prompt
                    // later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // The system asks for an explanation first, so the request is made only after
                    // the user confirms in a dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826047.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE; the permission answer
                                    // arrives later in onRequestPermissionsResult.
                                    case -1:
                                        ActivityCompat.requestPermissions(Custompage826047.this, locationPermissions, 1);
                                        break;
                                    // -2 is DialogInterface.BUTTON_NEGATIVE, so declining denies
                                    // the page.
                                    case -2:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog also denies, so the page is not left waiting for
                        // an answer.
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage826047.this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
                        briefShown = false;
                    } else {
                        ActivityCompat.requestPermissions(Custompage826047.this, locationPermissions, 1);
                        briefShown = false;
                    }
                }
                if (briefShown) {
                    // Passing false for retain means the WebView asks again on the next prompt.
                    callback.invoke(origin, true, false);
                }
                return;
            }
            // Geolocation is off, so the origin is denied without asking the user.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Decides where each navigation goes and mirrors page start and finish onto the refresh item.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL handled; the about:blank branch of handleUrl retries or reloads it.
         */
        String currentUrl;

        private PageClient() {
            this.currentUrl = "";
        }

        /**
         * Used from API 24; older devices call the String variant below, and both end in
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest rr) {
            return handleUrl(v, rr.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView v, String url) {
            // A null or empty URL is recorded and blocked by returning true.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            return handleUrl(v, Uri.parse(url));
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading indicator that onPageStarted began.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag lets a menu built mid-load still show the indicator, through
            // onCreateOptionsMenu.
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Returns true when it handled the URI itself and false to let the WebView load it; the
         * checks run in order and the first match wins.
         */
        private boolean handleUrl(WebView view, Uri currentUri) {
            String curScheme = currentUri.getScheme();
            String target = currentUri.toString();
            // App links are tested before any scheme; currentUrl is updated even when opening
            // fails.
            if (UriUtils.isAppLink(currentUri)) {
                if (!IntentUtils.openAppLink(Custompage826047.this, currentUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(currentUri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = currentUri.toString();
                return true;
            } else if ("tel".equals(curScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call.
                startIntent("android.intent.action.DIAL", UriBuilder.build(UriUtils.toDialUri(currentUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(curScheme) || "smsto".equals(curScheme))) {
                openIntentUrl(UriBuilder.build(currentUri, 5432), curScheme);
                return true;
            } else if ("mailto".equals(curScheme)) {
                startIntent("android.intent.action.VIEW", UriBuilder.build(currentUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(curScheme)) {
                startIntent("android.intent.action.VIEW", UriBuilder.build(currentUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(curScheme)) {
                startIntent("android.intent.action.VIEW", UriBuilder.build(currentUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(curScheme)) {
                startIntent("android.intent.action.VIEW", UriBuilder.build(currentUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri builtUri = null;
                String builtString = null;
                try {
                    if (UriUtils.shouldLoadInWebView(currentUri)) {
                        currentUrl = target;
                        return false;
                    }
                    builtUri = UriBuilder.toExternalUri(currentUri);
                    builtString = builtUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), builtString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = builtString;
                    return true;
                } catch (Exception e2) {
                    // Even if the URI qualifies for the WebView here, it is consumed with a toast
                    // rather than loaded.
                    if (UriUtils.shouldLoadInWebView(currentUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(currentUri))), Toast.LENGTH_SHORT).show();
                        currentUrl = target;
                        return true;
                    } else if (builtUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(builtUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = builtString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(currentUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = target;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(target)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(target)) {
                    // A blank page after a special link: retry that link, otherwise reload the last URL
                    Uri lastUri = Uri.parse(currentUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        boolean special = false;
                        // These schemes come from links that an earlier call handled; handleUrl
                        // runs again on them to repeat the hand-off.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            special = true;
                        }
                        if (special) {
                            handleUrl(view, lastUri);
                            return true;
                        }
                    }
                    // A blank page after an ordinary link reloads that link and blocks the blank
                    // load itself.
                    view.loadUrl(currentUrl);
                    return true;
                }
                // An ordinary link is recorded and the WebView loads it.
                currentUrl = target;
                return false;
            }
        }

        /**
         * Records the URL before trying, so currentUrl changes even when no app can open it;
         * returns whether an activity started.
         */
        private boolean openIntentUrl(Uri url, String scheme) {
            currentUrl = url.toString();
            try {
                Intent intent = IntentUtils.createIntent(url, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessage of 0 suppresses the toast; every caller in handleUrl passes a string
         * resource.
         */
        private boolean startIntent(String action, Uri data, int errorMessage) {
            currentUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; before the
     * menu exists this does nothing.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826047_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only on the first onCreate of this instance.
        if (sectionId == -1) {
            sectionId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage826047_activity_title);
        // The CookieSyncManager instance must exist before the getInstance calls in
        // onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE; third-party cookies are also
            // allowed for this WebView.
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to any app that views its MIME type; failing that,
        // IntentUtils.openUrl gets the raw URL, and a toast shows if that fails too.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String initialPage = "";
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            // getStringExtra gives null when the extra is absent, which the check below allows
            // for.
            initialPage = thisIntent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && initialPage != null && !initialPage.equals("")) {
            webView.loadUrl("file:///android_asset/Custompage826047" + initialPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // With neither an extra nor saved state, the default page URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Custompage826047_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so back history survives recreation.
        webView.saveState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK; Back steps through WebView history and leaves the activity
        // only when no history is left.
        if (keyCode != 4 || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the indicator expands at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than refresh goes to the default handling; refresh reloads the page and
        // consumes the event.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name; a missing method or a
                // failing call is silently ignored.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing while the activity is hidden; onResume undoes both
        // in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only a code-1 result with a prompt still pending is handled here; everything else goes
        // to the superclass.
        if (code != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(code, permissions, results);
            return;
        }
        // Grants only if the array is non-empty and every entry is 0, PERMISSION_GRANTED: [0, 0]
        // grants, [0, -1] denies, and an empty array from an interrupted request denies.
        boolean result = false;
        if (results.length > 0) {
            int i = 0;
            int length = results.length;
            while (true) {
                if (i >= length) {
                    result = true;
                    break;
                } else if (results[i] != 0) {
                    break;
                } else {
                    i++;
                }
            }
        }
        pendingLocationCallback.invoke(pendingLocationOrigin, result, false);
        // Cleared so a later result cannot answer the same prompt twice.
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

}
