/*
 * Hosts a single WebView page with a toolbar, a refresh menu item and an ad slot, and routes every
 * navigation the page attempts. NavigationClient decides per link whether the WebView loads it or
 * an Intent hands it to another app (dialer, mail, maps, store, browser), and remembers the last
 * address in lastUrl. ChromeClient answers storage-quota and geolocation prompts; a location
 * prompt that needs runtime permission parks its callback in geoCallback/geoOrigin until
 * onRequestPermissionsResult answers it. onCreate must run first: it creates the CookieSyncManager
 * instance that the page-finished handler and the pause/resume handlers use, and it installs both
 * clients before the first load.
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

public class Custompage826005 extends AndromoActivity {
    /**
     * -1 means the theme index is not resolved yet; onCreate fills it once through ThemeResolver.
     */
    int activityIndex = -1;
    WebView webView;
    /**
     * Set by onCreateOptionsMenu, so it stays null until the menu exists; every use checks for
     * null.
     */
    MenuItem refreshItem;

    /**
     * Passed together to requestPermissions, so the grant check in onRequestPermissionsResult sees
     * a result for each of the two permissions.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int pendingIndex = -1;
    /**
     * While true, the NavigationClient sends any non-special link that should not stay in the
     * WebView to an outside app, and its sms/smsto branch is not reached.
     */
    private boolean externalLinksEnabled = true;
    /**
     * Tracks whether a load is in progress so a menu created mid-load can still show the refresh
     * item's loading state.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer and its origin, held across the permission dialog;
     * onRequestPermissionsResult invokes and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826005_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // WebView
    //
    ///////////////////////////////////////////////////////////////////////

    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Expanding the refresh item's action view is how a load in progress is shown; onPageFinished
     * collapses it again.
     */
    protected void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class NavigationClient extends WebViewClient {
        /**
         * Starts empty; holds the address most recently loaded or handed off, which the
         * about:blank branch uses to resume or repeat that navigation.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)      
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this overload; both overloads funnel into
            // handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty address is recorded and consumed (true), so the WebView loads
            // nothing for it.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, false to
         * let the WebView load it. Checks run in order: app links, tel, sms/smsto (only when
         * external links are off), mailto, geo, market, vnd.youtube, then the external-link
         * policy, and lastly the asset, about:blank and default cases.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage826005.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so a later about:blank is treated as coming
                // from this link.
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Dial URIs use ACTION_DIAL, which opens the dialer with the number filled in
                // instead of calling it.
                startActionForUri(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!externalLinksEnabled) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    startIntentForUri(UriBuilder.build(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Links the WebView should keep are loaded in place (false); every other link is
            // opened through IntentUtils.openUrl, and a missing handler only shows a toast.
            if (externalLinksEnabled) {
                Uri webUri = null;
                String webUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    webUri = UriBuilder.toExternalUri(uri);
                    webUrl = webUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), webUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = webUrl;
                    return true;
                } catch (Exception ignored) {
                }

                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (webUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = webUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // Only reached when external links are disabled; this asset directory address always
            // loads in the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // An about:blank after a hand-off to a special scheme re-runs that hand-off; otherwise
            // the last URL is loaded again instead of the blank page.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isNavigatingBackToMailto = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isNavigatingBackToMailto = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (isNavigatingBackToMailto) {
                    handleUrlOverride(view, lastUri);
                    return true;
                }

                view.loadUrl(lastUrl);
                return true;
            }

            lastUrl = url;
            return false;
        }

        /**
         * Records the target first so about:blank handling can repeat it; returns false with an
         * optional toast (skipped when errorMessage is 0) if no activity can start.
         */
        private boolean startActionForUri(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActionForUri but lets IntentUtils build the Intent for the given scheme, with
         * a fixed "no app found" toast on failure.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after each finished page; relies on the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, leaving room to grow: an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off, every prompt is denied at once and nothing is stored
            // for later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            final int fineLocationResult = ContextCompat.checkSelfPermission(Custompage826005.this, Manifest.permission.ACCESS_FINE_LOCATION);
            final int coarseLocationResult = ContextCompat.checkSelfPermission(Custompage826005.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            // Both fine and coarse location must be granted to allow the origin; the false third
            // argument means the answer is not kept for later prompts.
            if (fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Saved because the answer arrives later, from the dialog listeners or
                // onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;

                final boolean fineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage826005.this, Manifest.permission.ACCESS_FINE_LOCATION);
                final boolean coarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage826005.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // When the system says a rationale is due, the message is shown first; OK goes on
                // to the system request and Cancel or dismissing the dialog denies the origin.
                if (fineLocationRationale || coarseLocationRationale) {
                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage826005.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                    break;
                                default:
                                    // ignore
                            }
                        }
                    };

                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Custompage826005.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No rationale needed, so the system permission dialog is requested directly.
                    ActivityCompat.requestPermissions(Custompage826005.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests, or with no pending geolocation callback, go to the
        // superclass untouched.
        if (requestCode != REQUEST_LOCATION_PERMISSION || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean permissionResult = false;

            // Allowed only if the array is non-empty and every entry is granted: [GRANTED,
            // GRANTED] allows, [GRANTED, DENIED] denies, and an empty array denies.
            if (grantResults.length > 0) {
                permissionResult = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionResult = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, permissionResult, false);

            // Cleared so a repeated result does not invoke the same callback twice.
            geoCallback = null;
            geoOrigin = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only while the index is still the -1 sentinel.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage826005_activity_title);

        // Must precede every CookieSyncManager.getInstance call made in this class.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client is set before any load so quota and geolocation prompts from the first
        // page reach it.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new NavigationClient());

        //now configure the WebSettings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Stores WebView databases under this app's private databases folder, named by package.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources; third-party
            // cookies are accepted for this WebView only.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow the one zoomEnabled flag, while the on-screen zoom
        // buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app that can view the URL with its MIME type, then to
        // IntentUtils.openUrl, and only then reported as unopenable.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String agent, String disposition, String mimetype, long length) {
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

        // figure out where we're going
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // May be null when the extra is absent; the check below handles that.
            startPage = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        // Saved WebView state is restored after a recreation. Otherwise the extra is used only when
        // it is non-empty and passes isAssetPagePath, else the default content is loaded.
        if (savedInstanceState != null || startPage == null || startPage.equals("") || !isAssetPagePath(startPage)) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage826005_webview_content));
            }
        } else {
            String htmlPage = "file:///android_asset/Custompage826005" + startPage;
            webView.loadUrl(htmlPage);
        }

        // load ads after contents
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Accepts a path unless any segment after URL-decoding is exactly "..", split on both / and \.
     * For example "%2E%2E/x" decodes to "../x" and is rejected, while "a..b/page.html" passes.
     */
    private static boolean isAssetPagePath(String page) {
        String decoded = Uri.decode(page);
        for (String segment : decoded.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView through reflection, so a WebView without these methods is
        // simply not paused or resumed.
        invokeWebViewMethod("onPause");
        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and state are saved with the activity's; onCreate restores them.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no history does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // A load can start before the menu exists, so the loading state is re-applied here.
        if (pageLoading) {
            showRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads the current page; selecting the item is consumed even when the
                    // WebView is absent.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
