/*
 * Shows one web page in a WebView inside a toolbar activity. The page is a bundled asset chosen by
 * an intent extra, the saved WebView history after a recreation, or a URL from a string resource.
 * onCreate configures the WebView and attaches PageWebViewClient, which routes each navigation:
 * app links and the tel, sms, mailto, geo, market and YouTube schemes go to other apps through
 * intents, and other links either stay in the WebView or open externally, with lastUrl remembering
 * the last handled URL. PageChromeClient answers page geolocation prompts, keeping the callback
 * and origin in activity fields until onRequestPermissionsResult delivers the answer for request
 * code 1.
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
import java.lang.reflect.Method;

public class Custompage826033 extends AndromoActivity
{
    /**
     * Static helper shared by every instance of this activity; in this class it is consulted only
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the colour as not yet resolved, so onCreate asks ThemeResolver only while the field
     * still holds it.
     */
    int themeColor = -1;
    private int pendingState = -1;

    /**
     * While true, the sms branch in handleUrl is skipped and every URL not matched by a scheme
     * branch is decided by the external-link block, so the asset and about:blank checks after it
     * are reached only when this is false.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set and cleared by PageWebViewClient; onCreateOptionsMenu reads it so a menu built in the
     * middle of a load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting is left alone and PageChromeClient denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five settings together: built-in zoom, zoom support, overview mode and the
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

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

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);

        if (themeColor == -1) themeColor = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage826033_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database folder is built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app rather than saved here: first an ACTION_VIEW intent
        // with the URL and MIME type, then IntentUtils.openUrl if no app takes it, and a toast
        // only if both fail.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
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

        // Stays empty when there is no intent; getStringExtra returns null when the extra is
        // absent, which is why the check below tests for null as well.
        String navPage = "";
        Intent intent = getIntent();
        if(intent != null)
        {
            navPage = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
        }

        // The asset page is loaded only on a fresh start with a non-empty extra; after a
        // recreation the saved history wins even if the extra is present.
        if (instanceState == null && navPage != null && !navPage.equals(""))
        {
            String url = "file:///android_asset/Custompage826033" + navPage;
            webView.loadUrl(url);
        }
        else
        {
            // Saved history takes precedence over a navigation extra after a recreation.
            if (instanceState != null) webView.restoreState(instanceState);
            else webView.loadUrl(getString(R.string.Custompage826033_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can animate the refresh item; it stays null until the menu
        // exists, which startRefreshAnimation checks.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // The reload fires onPageStarted again, which restarts the refresh animation.
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the WebView history that onCreate restores.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage826033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try {
                // getMethod finds only a public method that takes no arguments; if it is missing
                // or the call throws, the exception is swallowed and nothing happens.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // The WebView is paused before cookie syncing stops; onResume performs the mirror steps in
        // the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is no page to go back to does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hold one pending geolocation prompt between onGeolocationPermissionsShowPrompt and
     * onRequestPermissionsResult; both are non-null only while a request is outstanding.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together, and onRequestPermissionsResult needs
     * both granted.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the code PageChromeClient uses; any other code, or a result with no prompt
        // waiting, goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when there is at least one result and all are granted; an empty
        // array counts as denial, and {GRANTED, DENIED} gives false.
        boolean perm = false;
        if (grantResults.length > 0) {
            perm = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    perm = false;
                    break;
                }
            }
        }
        // The third argument false means the answer is not retained, so the page's next prompt
        // asks again.
        geoCallback.invoke(geoOrigin, perm, false);
        // Clearing both fields makes a later code-1 result fall through to the superclass.
        geoCallback = null;
        geoOrigin = null;
    }

    protected final void startRefreshAnimation() {
        final MenuItem item = refreshItem;
        if (item != null) {
            // Expanding the action view is the refresh animation; onPageFinished collapses it
            // again.
            MenuItemCompat.expandActionView(item);
        }
    }

    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * Last URL this client opened, allowed or sent elsewhere; the about:blank branch replays
         * it. Starts empty.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are blocked, and lastUrl takes that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        /**
         * Newer WebViews call this overload instead; both overloads funnel into handleUrl.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        /**
         * Returns true when the URL is consumed (sent to an app or replayed) and false to let the
         * WebView load it. The order matters: app links are checked before any scheme, then the
         * fixed schemes, then the external-link rule.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri))
            {
                Uri handledUri = uri;
                // A toast is shown if the app link cannot be opened, but the URL is still consumed
                // and recorded.
                if (!IntentUtils.openAppLink(Custompage826033.this, handledUri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Uri handledUri = UriBuilder.build(UriUtils.toDialUri(uri), 5432);
                openActivity(Intent.ACTION_DIAL, handledUri, R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only while handleExternalLinks is false; while it is true, sms links
                // drop into the external-link block below.
                Uri handledUri = UriBuilder.build(uri, 5432);
                openIntentForUri(handledUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri handledUri = UriBuilder.build(uri, 5418);
                openActivity(Intent.ACTION_VIEW, handledUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri handledUri = UriBuilder.build(uri, 5418);
                openActivity(Intent.ACTION_VIEW, handledUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri handledUri = UriBuilder.build(uri, 5432);
                openActivity(Intent.ACTION_VIEW, handledUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri handledUri = UriBuilder.build(uri, 5383);
                openActivity(Intent.ACTION_VIEW, handledUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // While true, this block decides every remaining URL and always returns before the
            // checks further down.
            if (handleExternalLinks)
            {
                Uri handledUri = null;
                try
                {
                    // URLs that UriUtils says belong in the WebView load in place; every other URL
                    // is converted and sent out.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    handledUri = UriBuilder.toExternalUri(uri);
                    String finalUrl = handledUri.toString();

                    try
                    {
                        IntentUtils.openUrl(view.getContext(), finalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_app_found_to_open_url), Toast.LENGTH_SHORT).show();
                    }

                    // Recorded even when no app opened it, since the missing-app case is caught
                    // above and only toasts.
                    lastUrl = finalUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Any other failure picks its message by how far handling got: a WebView URL,
                    // a converted URI that failed to open (recorded and consumed), or a URI that
                    // could not be converted.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (handledUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(handledUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = handledUri.toString();
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }


            // This exact WebKit asset address is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // Re-handle the previous URL if it was meant for another app, otherwise reload it
                Uri prevUri = Uri.parse(lastUrl);
                boolean handleAsApp = false;
                if (prevUri != null)
                {
                    String prevScheme = prevUri.getScheme();
                    // The same schemes the branches above send to other apps; a previous URL with
                    // one of them is handled again instead of being reloaded.
                    handleAsApp = ("andromo".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme) || "smsto".equals(prevScheme));
                }

                if (handleAsApp)
                {
                    // The nested call's result is ignored; about:blank itself is always consumed.
                    handleUrl(view, prevUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Any other URL loads in the WebView and becomes the new lastUrl.
            lastUrl = url;
            return false;
        }

        /**
         * lastUrl is recorded before the attempt, so a failed launch is remembered too; an
         * errorMsgId of 0 suppresses the toast.
         */
        private boolean openActivity(String action, Uri uri, int errorMsgId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMsgId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the intent through IntentUtils from the URI and scheme; any failure shows the
         * generic no-app toast and returns false.
         */
        private boolean openIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // If the menu is not built yet, startRefreshAnimation does nothing, and
            // onCreateOptionsMenu starts the animation later from pageLoading.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are flushed after every finished page, not only in onPause.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota,
                                             long estimatedSize, long totalUsedQuota,
                                             WebStorage.QuotaUpdater quotaUpdater )
        {
            // The new quota is twice the estimated size, so an estimate of 5 MB grants 10 MB,
            // whatever the current quota.
            quotaUpdater.updateQuota( estimatedSize * 2 );
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused at once and nothing is stored.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both permissions are already granted, the origin is allowed at once and no
            // pending state is kept.
            if ((ContextCompat.checkSelfPermission(Custompage826033.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage826033.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so onRequestPermissionsResult or the dialog buttons can
            // answer later.
            geoCallback = callback;
            geoOrigin = origin;

            // With no rationale needed, the system dialog is shown directly; otherwise an
            // explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage826033.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage826033.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Custompage826033.this, LOCATION_PERMISSIONS, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            // Positive asks the system, whose answer arrives in onRequestPermissionsResult;
            // negative denies the origin.
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Custompage826033.this, LOCATION_PERMISSIONS, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };

            // Dismissing the dialog without a button counts as denial.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage826033.this);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }
}
