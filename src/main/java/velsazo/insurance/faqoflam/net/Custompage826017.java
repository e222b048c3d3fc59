/*
 * Hosts one WebView that shows a page chosen by an intent extra, a configured default URL, or the
 * history saved before the activity was recreated. The nested WebViewClient checks each navigation
 * and returns whether the WebView loads the URL itself or whether the URL goes to another app
 * through an intent (dialer, mail, maps, store, video, app links). Each attempted URL is recorded
 * in lastUrl so that a later about:blank navigation can replay it. The nested chrome client
 * answers location prompts and parks the WebView's callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult receives request code 1. Page start and finish toggle the loading
 * flag and the refresh action view.
 */
package velsazo.insurance.faqoflam.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

/** Class to display content for WebView HTML and images. */
public class Custompage826017 extends AndromoActivity
{

    /**
     * Assigned in onCreate from R.id.webView1; invokeWebViewMethod and the refresh handler check
     * it for null before use.
     */
    WebView webView = null;
    /**
     * Set only in onCreateOptionsMenu, so page callbacks that run before the menu exists find it
     * null and skip the animation.
     */
    MenuItem refreshItem = null;
    /**
     * -1 marks the colour as not yet resolved; onCreate resolves it from the theme once.
     */
    int windowColor = -1;
    private int index = -1;
    /**
     * When true, ordinary URLs are tested by UriUtils.shouldLoadInWebView and the rest open
     * externally, and sms/smsto links fall through to that branch. Because that branch sits before
     * the asset and about:blank checks, those two checks run only when this is false.
     */
    private boolean externalUrlHandling = true;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * With this false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending location prompt, stored while the runtime permission request is open and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are requested together, and the result counts as granted only when
     * every entry is granted.
     */
    private static String[] locationPermissions =
            { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage826017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one helper is shared by all instances; isParentReachable passes it this activity
     * and the "material" key.
     */
    private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The value is resolved once and not overwritten, since -1 is the only unresolved value.
        if (windowColor == -1)
            windowColor = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage826017_activity_title);

        // Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
        // with getInstance, so this must run before those callbacks.
        CookieSyncManager.createInstance(this);
        webView =         (WebView)findViewById(R.id.webView1);
        // set clients and settings
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own package directory, built from getPackageName().
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-WebView third-party cookie settings exist only from Lollipop
        // (API 21), so older devices keep the platform defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is set, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // set download listener so external apps will handle media
        webView.setDownloadListener(new DownloadListener()
        {
            // Downloads are not saved by the WebView. An ACTION_VIEW intent with the reported MIME
            // type is tried first, then a plain URL open through IntentUtils, and a toast appears
            // only when both find no activity.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (final android.content.ActivityNotFoundException activityNotFoundException)
                {
                    try
                    {
                        IntentUtils.openUrl(webView.getContext(), url);
                    }
                    catch (final android.content.ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // load the page
        String pageName = "";
        final Intent launchIntent = getIntent();
        // A missing extra leaves pageName null, and the check below treats null the same as empty.
        if (launchIntent != null)
            pageName = launchIntent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        // Saved WebView state is restored after a recreation, whatever page the intent requested.
        // Otherwise, without a page, the configured default content is loaded.
        if (savedInstanceState != null || pageName == null || pageName.equals(""))
        {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Custompage826017_webview_content));
        }
        else
        {
            final String localPageName = "file:///android_asset/Custompage826017" + pageName;
            webView.loadUrl(localPageName);
        }

        // Loads the ad into contentAdLayout at creation; onDelayedAdLoad repeats the same call
        // when a deferred load is signalled.
        AdLoader.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide both R.id.webView1 and R.id.contentAdLayout, because onCreate
        // looks up both ids.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation failures are all swallowed, so an absent method simply has no effect.
     */
    private void invokeWebViewMethod(final String method)
    {
        if (webView != null)
        {
            try
            {
                final Method m = WebView.class.getMethod(method);
                m.invoke(webView);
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

    @Override
    protected void onResume()
    {
        super.onResume();
        // The WebView is resumed and cookie syncing restarted with the activity; onPause undoes
        // both in the same order.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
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
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the bundle that onCreate later passes to
        // restoreState, which takes priority over the intent's page.
        webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // A page may start loading before the menu is inflated; the loading flag replays the
        // refresh animation on the new item.
        if (loading)
            beginRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator; onPageFinished
     * collapses it again.
     */
    protected final void beginRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh)
        {
            // The event is reported as consumed even when there is no WebView to reload.
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's own history; the activity handles the key only when there
        // is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private final class PageWebViewClient extends WebViewClient
    {
        // save URL in case we need to restore it
        String lastUrl = "";

        /* Intentionally does nothing. */
        @Override
        public void onLoadResource(final WebView view, final String url)
        {
            return;
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            loading = false;

            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            // Pushes the cookies gathered by each finished page into persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            loading = true;

            // Marks the load before animating, so a menu created mid-load also sees loading as
            // true.
            beginRefreshAnimation();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24, where the request object carries a Uri; older platforms call the
         * String overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString)
        {
            // A null or empty URL is blocked and recorded as the last URL.
            if (urlString == null || urlString.equals(""))
            {
                lastUrl = urlString;
                return true;
            }

            final Uri uri = Uri.parse(urlString);
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URL (it was sent to another app or
         * blocked) and false when the WebView loads it. Checks run in order: app links, then tel,
         * sms/smsto, mailto, geo, market and vnd.youtube schemes, then the externalUrlHandling
         * policy, and last the asset page and about:blank replay.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            if (UriUtils.isAppLink(uri))
            {
                final boolean result = IntentUtils.openAppLink(Custompage826017.this, uri);
                if (!result)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // show that we tried to load this URL, but don't actually load it
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // tel links become a dial URI and open with ACTION_DIAL, which shows the dialer
                // without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilder.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // sms and smsto links are launched here only when externalUrlHandling is off.
                launchIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalUrlHandling)
            {
                // Declared outside the try so the catch can tell whether the failure happened
                // before or after normalization.
                String normalizedUrl = null;
                Uri normalizedUri = null;
                try
                {
                    // URLs accepted here load inside the WebView; all others are rewritten by
                    // UriBuilder.toExternalUri and opened in another app.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }
                    else
                    {
                        normalizedUri = UriBuilder.toExternalUri(uri);
                        normalizedUrl = normalizedUri.toString();

                        try
                        {
                            IntentUtils.openUrl(view.getContext(), normalizedUrl);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        // show that we tried to load this URL, but don't actually load it
                        lastUrl = normalizedUrl;
                        return true;
                    }
                }
                catch (Exception e)
                {
                    // On any exception, a URL that should load in the WebView shows a formatted
                    // failure toast. A URL that was already normalized records the normalized
                    // form. Otherwise the raw URL is shown, and every case blocks the load.
                    if (UriUtils.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (normalizedUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(normalizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = normalizedUrl;
                        return true;  // show that we tried to load this URL, but don't actually load it
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true; // show that we tried to load this URL, but don't actually load it
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                // let the WebView load this asset page itself
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // treat about:blank as a repeat of the last URL we called
                final Uri lastUri = Uri.parse(lastUrl);
                boolean special = false;
                if (lastUri != null)
                {
                    final String lastScheme = lastUri.getScheme();
                    special = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (special)
                {
                    // handle this as a special URL
                    handleUrl(view, lastUri);
                    return true;
                }
                else
                {
                    // Any other last URL is reloaded directly; at start lastUrl is the empty
                    // string.
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Every URL not matched above loads in the WebView and becomes the replay target.
            lastUrl = urlString;
            return false;
        }

        /**
         * lastUrl is recorded before the attempt, so a failed launch can still be replayed. A
         * failResId of 0 suppresses the toast, and handleUrl ignores the returned flag.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, int failResId)
        {
            lastUrl = uri.toString();
            try
            {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (failResId != 0)
                    Toast.makeText(getApplicationContext(), failResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /** Launch an intent.  Returns true if successful (an intent was found). */
        private boolean launchIntent(final Uri intentUri, final String scheme)
        {
            // Unlike launchIntentWithFallback, the intent comes from IntentUtils.createIntent, and
            // any failure shows the generic no-app toast.
            lastUrl = intentUri.toString();
            try
            {
                final Intent intent = IntentUtils.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each quota request is granted double the estimated size; for example an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Either location permission missing triggers the request path, and the callback
                // is stored for the later result.
                if (ContextCompat.checkSelfPermission(Custompage826017.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Custompage826017.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system needs no rationale, permissions are requested directly;
                    // otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage826017.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage826017.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                        ActivityCompat.requestPermissions(Custompage826017.this, locationPermissions, 1);
                    else
                    {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                        // The callback's third argument is false, so the denial
                                        // applies to this request and is not retained for the
                                        // origin.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: // OK
                                        // OK leads to the system request; its answer arrives in
                                        // onRequestPermissionsResult with request code 1.
                                        ActivityCompat.requestPermissions(Custompage826017.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage826017.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
                else
                {
                    // Both permissions are already held, so the origin is allowed at once without
                    // retaining the decision.
                    callback.invoke(origin, true, false);
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a pending prompt is handled here; every other result goes to
        // the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0)
            {
                granted = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);

            // Clearing the pending prompt means a later result with code 1 but nothing pending
            // falls through to the superclass.
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
