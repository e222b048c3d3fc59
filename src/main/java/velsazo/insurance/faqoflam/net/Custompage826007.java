/*
 * Shows a WebView of page content from the app's assets or a string resource and sets it up for
 * JavaScript, storage, zoom, cookies and downloads. onCreate builds and configures the view, then
 * picks what to load: a navigation page, saved history or the default content. PageViewClient
 * decides for each link whether the WebView loads it or an Intent is started, and records it in
 * lastUrl so an about:blank load can replay it. PageChromeClient answers geolocation prompts,
 * parking the callback in geoCallback and geoOrigin until onRequestPermissionsResult resolves it.
 * Page start and finish toggle pageLoading and the refresh item's action view.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class Custompage826007 extends AndromoActivity
{
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only used to
     * decide parent reachability.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    // Color.WHITE (-1) marks a value that has not been resolved yet
    int windowColor = Color.WHITE;
    private int pendingColor = Color.WHITE;
    /**
     * When true, every link not matched by an earlier app-scheme branch of handleUrl goes through
     * the external-URL branch, so the sms, webkit-folder and about:blank branches are only
     * reachable when this is false.
     */
    private boolean handleExternalUrls = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the progress view.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation stays off in the WebView settings and every page prompt is refused
     * in onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Menu refresh item loading progress
    MenuItem refreshItem;

    // References to page elements
    WebView webView;

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the options
     * menu exists refreshItem is null and this does nothing, which is why onCreateOptionsMenu
     * calls it again.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage826007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme colour is resolved only while the field still holds the sentinel value.
        if (windowColor == Color.WHITE)
        {
            windowColor = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage826007_activity_title);



        // CookieSyncManager must be created before the getInstance() calls in onPause, onResume
        // and onPageFinished, which throw IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        // Reference layout views
        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles database quota growth and geolocation prompts.
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        //### Allow fetching of mixed state content ###
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //### Allow fetching of mixed state content ###END

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //### Allow 3rd-party cookies ###
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookie acceptance is set per WebView and the call exists only from API
            // 21.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            //### Allow 3rd-party cookies ###END
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            // Enable plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //### Enable zoom ###
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Together with the wide viewport, overview mode makes pages start zoomed out to fit the
        // screen width when zoom is on.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        //### Enable zoom ###END

        //### Handle download URLs ###
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength)
            {
                // The download is handed to any app that handles the URL with its MIME type; if
                // none exists it falls back to a browser, and only if that also fails a toast is
                // shown.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    // Open the link in a browser instead
                    try
                    {
                        IntentUtils.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //### Handle download URLs ###END

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra may be absent, in which case null comes back, hence the null check below.
            navigationPage = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals(""))
        {
            String pathToLoad = "file:///android_asset/Custompage826007" + navigationPage;
            webView.loadUrl(pathToLoad);
        }
        else
        {
            // Restore the state of the web view if it was saved
            if (savedInstanceState != null)
            {
                // Saved history wins over a navigation page after a recreation.
                webView.restoreState(savedInstanceState);
            }
            else
            {
                // A fresh start without a navigation page loads the URL or content held in the
                // string resource.
                webView.loadUrl(getString(R.string.Custompage826007_webview_content));
            }
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this call into the same
        // layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks and startRefreshAnimation can expand or collapse it later.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key walks the WebView history first, so the activity only handles it once there
        // is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // webView is checked for null before the reload is requested.
                if (webView != null)
                {
                    webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Called by name through reflection; if the method cannot be found or invoked the failure
        // is swallowed and pausing continues.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and is restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Pending geolocation request, filled when the prompt must wait for a runtime permission
     * answer and cleared once that answer is passed on.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a pending callback is handled here; any other result goes to
        // the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean allow = false;

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0)
            {
                // allow ends true only if every entry is granted: {GRANTED, DENIED} breaks on the
                // second entry with false, and empty arrays from a cancelled request leave it
                // false.
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allow = false;
                        break;
                    }

                    allow = true;
                }
            }

            // The last argument false means the WebView does not remember the decision, so the
            // origin is asked again next time.
            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the state of the web view
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up right
        // after this.
        setContentView(R.layout.webview_main);
    }

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the estimated size, so an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // With both location permissions already granted, the origin is allowed at once
                // and nothing is stored.
                if (ContextCompat.checkSelfPermission(Custompage826007.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage826007.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored so the answer from the permission request or the rationale dialog can
                    // reach the WebView later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog is shown if either permission would warrant one;
                    // otherwise the system request starts directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826007.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826007.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" checkbox.
                        final String message = getString(R.string.location_permission_request);

                        // One listener serves both buttons: positive starts the system permission
                        // request, negative refuses the origin at once.
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage826007.this, PERMISSIONS_LOCATION, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap counts as a refusal.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage826007.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, okListener)
                                .setNegativeButton(android.R.string.cancel, okListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // Without a rationale the system dialog is requested directly, and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage826007.this, PERMISSIONS_LOCATION, 1);
                    }
                }
            }
            else
            {
                // With geolocation off, each prompt is refused and nothing is retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageViewClient extends WebViewClient
    {
        /**
         * The last URL handled or attempted; the about:blank branch of handleUrl reads it to
         * decide whether to relaunch an app link or reload the page.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the launch, so a failed attempt is still remembered; any
         * exception shows a toast and returns false, a result the callers here ignore.
         */
        private boolean openWithIntent(Uri url, String viewerName)
        {
            lastUrl = url.toString();
            try
            {
                Intent intent = IntentUtils.createIntent(url, viewerName);

                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * An errorId of 0 suppresses the toast; the caught exception covers a missing handler as
         * well as any other launch failure.
         */
        private boolean launchAction(String action, Uri url, int errorId)
        {
            lastUrl = url.toString();
            try
            {
                Intent intent = new Intent(action, url);
                startActivity(intent);
            }
            catch (Exception e)
            {
                if (errorId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * From API 24 the WebView calls this request-based variant; older versions use the string
         * variant below.
         */
        @TargetApi(Build.VERSION_CODES.N) // Note: This branch is executed when SDK version is 24 or above
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Delegate the url handling to handleUrl
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed by returning true so the WebView does not try to
            // load it, and lastUrl takes that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns false to let the WebView load the URL itself and true when the link was
         * consumed. Branch order matters: app links and the fixed schemes are tested before the
         * external-URL branch, so a tel link is always dialled even when handleExternalUrls is
         * true.
         */
        private boolean handleUrl(WebView view, Uri url)
        {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // A failed app-link launch shows a toast, but the link is still consumed and recorded.
            if (UriUtils.isAppLink(url))
            {
                if (!IntentUtils.openAppLink(Custompage826007.this, url))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();

                }
                lastUrl = url.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // Rebuild the uri before handing it to the external app
                launchAction(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // sms and smsto links only reach this branch when handleExternalUrls is false;
                // otherwise they fall through to the external-URL branch.
                url = UriBuilder.build(url, 5432);

                openWithIntent(url, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                url = UriBuilder.build(url, 5418);

                launchAction(Intent.ACTION_VIEW, url, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                url = UriBuilder.build(url, 5418);

                launchAction(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                url = UriBuilder.build(url, 5432);

                launchAction(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                url = UriBuilder.build(url, 5383);

                launchAction(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleExternalUrls)
            {
                Uri browserUrl = null;
                String browserUrlString = null;

                try
                {
                    // UriUtils decides whether the URL stays in the WebView or is rebuilt with
                    // toExternalUri and opened in a browser.
                    if (UriUtils.shouldLoadInWebView(url))
                    {
                        // Let the web view load the url itself
                        lastUrl = urlString;
                        return false;
                    }
                    else
                    {
                        // Normalize the uri before opening it in a browser
                        browserUrl = UriBuilder.toExternalUri(url);
                        browserUrlString = browserUrl.toString();

                        try
                        {
                            // open link in browser
                            IntentUtils.openUrl(view.getContext(), browserUrlString);
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = browserUrlString;
                        return true;
                    }
                }
                catch (Exception e)
                {
                    // The failure message depends on how far handling got: a non-null browserUrl
                    // means the external URI was already built, so that form is shown and
                    // recorded.
                    if (UriUtils.shouldLoadInWebView(url))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    else if (browserUrl != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrlString;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                // let the web view load the android_asset/webkit folder itself
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // get the last url
                url = Uri.parse(lastUrl);

                // check if its an app scheme
                boolean appUrl = false;
                if (url != null)
                {
                    scheme = url.getScheme();
                    appUrl = "andromo".equals(scheme) || "tel".equals(scheme)
                            || "mailto".equals(scheme) || "geo".equals(scheme)
                            || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme) || "smsto".equals(scheme);
                }

                // An about:blank load right after an app-scheme link relaunches that link
                // externally; otherwise lastUrl is reloaded so the page stays in the WebView.
                if (appUrl)
                {
                    // re-launch using external viewer
                    handleUrl(view, url);
                }
                else
                {
                    // re-load original url and stay here instead of launching external browser
                    view.loadUrl(lastUrl);
                }
            }
            else
            {
                // Any other URL is loaded by the WebView itself and recorded as the last URL.
                lastUrl = urlString;
                return false;
            }

            // Reached only from the about:blank branch, whose load is always consumed.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap)
        {
            pageLoading = true;
            // Shows the loading indicator as soon as any page starts, including reloads from the
            // refresh item.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after each finished page so they persist without waiting for the
            // background sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingURL)
        {
        }
    }

    /**
     * Looks up a public no-argument WebView method by name, e.g. "onPause", and calls it; all
     * three failures are swallowed, so an unsupported method leaves the WebView unchanged.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {

            }
            catch (IllegalAccessException e)
            {

            }
            catch (InvocationTargetException e)
            {

            }
        }
    }
}
