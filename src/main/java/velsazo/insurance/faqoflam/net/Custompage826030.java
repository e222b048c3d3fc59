/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a configured start
 * URL, or, after recreation, its restored history. PageChromeClient answers storage-quota and
 * geolocation prompts. For geolocation it stores the prompt's callback and origin while the
 * runtime permission request runs, and onRequestPermissionsResult answers and clears them.
 * PageWebViewClient keeps the loading flag that drives the refresh action view, and decides for
 * each navigated URI whether another app opens it or the WebView loads it. It remembers the last
 * URI so that an about:blank navigation can replay it. Lifecycle methods pause and resume the
 * WebView and cookie syncing, and save its state into the instance bundle.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

public class Custompage826030 extends AndromoActivity {
    /**
     * Both permissions go out in one request with code 1, and onRequestPermissionsResult grants
     * access only if every entry in the result is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it directly, so they rely on
     * onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so page callbacks that fire earlier must tolerate
     * a null item.
     */
    MenuItem refreshItem;
    /**
     * -1 marks the group as not yet resolved; onCreate resolves it once through ThemeResolver.
     */
    int menuGroup = -1;

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


    private int pendingRequestCode = -1;

    /**
     * When true, handleUrl hands most URIs the WebView should not load to outside apps, and
     * sms/smsto go through that generic external branch instead of their own one.
     */
    private boolean openExternally = true;
    /**
     * Set true on page start and false on page finish, so a menu created mid-load can still show
     * the refreshing state.
     */
    private boolean loading = false;
    /**
     * When false, the WebView's geolocation setting is never turned on and every page prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch that drives the built-in zoom, zoom support, overview mode and wide viewport
     * settings together.
     */
    private boolean zoomEnabled = true;

    /**
     * Hold a geolocation prompt that is waiting for the runtime permission result;
     * onRequestPermissionsResult answers only while both are non-null, then clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it. Lookup, access and
     * invocation failures are swallowed, so a missing method is a silent no-op, as is any call
     * made while webView is null.
     */
    private void invokeWebViewMethod(String n) {
        if (webView != null) {
            try {
                WebView.class.getMethod(n).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading; does nothing before the options menu
     * exists.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826030_activity_title);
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
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme's menu group only on the first onCreate of this instance.
        if (menuGroup == -1)
            menuGroup = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage826030_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById( R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // Geolocation is enabled in the WebView settings only when the flag allows it;
        // PageChromeClient checks the same flag again.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        this.webView.setWebViewClient(new PageWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, so each app install gets its own
        // path.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // These two settings exist only from Lollipop on, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first asks another app to view the URL with the server's MIME type. If none
        // matches, IntentUtils.openUrl is tried, and only if that also finds no activity does a
        // toast report it.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (final ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String pageParam = "";
        Intent intent = this.getIntent();
        if (intent != null)
            pageParam = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");

        if (savedInstanceState == null && pageParam != null && !pageParam.equals("")) // File name passed in as Intent parameter
        {
            String url = "file:///android_asset/Custompage826030"+pageParam;
            this.webView.loadUrl(url);
        }
        else
        {
            // A recreated activity restores the WebView's history instead of loading the start
            // URL or the page parameter again.
            if( savedInstanceState != null ){
                webView.restoreState(savedInstanceState);
            } else
            {
                // A fresh launch without the extra loads the URL configured in the string
                // resource.
                String url = getString(R.string.Custompage826030_webview_content);
                this.webView.loadUrl(url);
            }
        }

        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.defaultPlacement);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured so later page callbacks can expand or collapse it.
        refreshItem = menu.findItem(R.id.refresh);
        // A page load that started before the menu was built would otherwise show no refreshing
        // state.
        if (loading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.defaultPlacement);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Every item except refresh is left to the base class.
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh this page
        if (webView != null) {
            // The refresh item reloads the current page, and the selection counts as handled even
            // when there is no WebView.
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the reflective onResume call, so the WebView is paused while the activity is
        // in the background.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only code 1 with a pending prompt is handled here; other codes, and results that arrive
        // after the prompt was cleared, go to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, leaves granted false and
            // denies the origin.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
            }

            // The third argument false keeps the WebView from remembering the decision, so later
            // prompts ask again.
            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing both fields makes a repeated result for code 1 fall through to the base
            // class instead of answering twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState ){
        super.onSaveInstanceState(outState);
        // The history saved here is what onCreate restores when savedInstanceState is non-null.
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
        // The layout must supply the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class PageChromeClient
            extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota,
                                                  final WebStorage.QuotaUpdater updater) {
            // Grants twice the size the page asks for, e.g. an estimated 5 MB gives a 10 MB quota.
            updater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Disabled geolocation denies every origin without touching permissions.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already held, the origin is allowed at once and nothing is
            // stored.
            if (ContextCompat.checkSelfPermission(Custompage826030.this, Manifest.permission.ACCESS_FINE_LOCATION)    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage826030.this, Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request, so the result handler or the dialog listeners can answer
            // the prompt later.
            geoCallback = callback;
            geoOrigin = origin;

            // When neither permission needs a rationale, the system request is made directly;
            // otherwise the explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage826030.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Custompage826030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Custompage826030.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int button) {
                    // Cancel denies the prompt now; OK starts the system request, whose result
                    // answers it.
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Custompage826030.this, locationPermissions, 1);
                            break;
                    }
                }
            };

            // Dismissing the dialog without a button also denies the prompt.
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Custompage826030.this).setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URI the client routed, replayed when a page navigates to about:blank.
         */
        String lastUrl = "";

        public final void onLoadResource(final WebView view, final String url) {
        }

        /**
         * Ends the refreshing state and flushes cookies once the page is loaded.
         */
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(final WebView view, final String url, final android.graphics.Bitmap favicon) {
            loading = true;
            showRefreshing();
        }

        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @SuppressWarnings("deprecation")
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI before trying, so even a failed launch becomes the replay target. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentUtils.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorFormat of 0 suppresses the toast. The boolean is ignored by handleUrl, which
         * consumes the navigation either way.
         */
        private boolean launchIntentOrToast(final String action, final Uri uri, final int errorFormat) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (errorFormat != 0) {
                    Toast.makeText(getApplicationContext(), errorFormat, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * Branch order matters: app links and the tel, mailto, geo, market and vnd.youtube schemes
         * are matched before the openExternally branch, so they always go to their dedicated
         * intents whatever the flag.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String s = uri.getScheme();
            String url = uri.toString();

            // Failure to open an app link is reported, yet the navigation is still consumed.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Custompage826030.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(s)) {
                // A tel URI opens the dialer through the DIAL action rather than placing the call.
                launchIntentOrToast("android.intent.action.DIAL", UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // This sms branch is reached only when openExternally is false.
            if (!openExternally && ("sms".equals(s) || "smsto".equals(s))) {
                launchIntentForUri(UriBuilder.build(uri, 5432), s);
                return true;
            }

            if ("mailto".equals(s)) {
                launchIntentOrToast("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(s)) {
                launchIntentOrToast("android.intent.action.VIEW", UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(s)) {
                launchIntentOrToast("android.intent.action.VIEW", UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(s)) {
                launchIntentOrToast("android.intent.action.VIEW", UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (openExternally) { // Any other protocol, open outside the WebView

                Uri uri2 = null;

                try {
                    // URIs the helper says belong in the WebView are loaded in place.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Let the WebView handle this URI itself
                        lastUrl = url;
                        return false;
                    }

                    // Everything else is converted and opened in another app. If no activity is
                    // found, a toast is shown and the code falls through to consume the navigation
                    // below.
                    uri2 = UriBuilder.toExternalUri(uri);
                    url = uri2.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                        lastUrl = url;
                        return true;
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                } catch (final Exception ex) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    if (uri2 != null) {
                        String errorUrl = UriUtils.toDisplayString(uri2);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }

            // This asset directory URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // An about:blank navigation replays lastUrl. If lastUrl used one of the listed
            // externally handled schemes, it is routed again through handleUrl; otherwise lastUrl
            // is reloaded in the WebView, as for an https page.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri uri2 = Uri.parse(lastUrl);

                if (uri2 != null) {
                    String scheme = uri2.getScheme();
                    if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        // uri unchanged and will be used below
                    } else {
                        // reload lastUrl in WebView
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // reload lastUrl in WebView
                    view.loadUrl(lastUrl);
                    return true;
                }

                // The recursive call routes the remembered URI again and updates lastUrl itself.
                handleUrl(view, uri2); // Handle the last captured URI again
                return true;
            }

            // With openExternally false, any URI not matched above loads in the WebView and
            // becomes the replay target.
            lastUrl = url;
            return false;
        }

        /**
         * API 24 and later call this overload; it routes through the same handleUrl path as the
         * string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty URLs are consumed so the WebView does not try to load them.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }
}
