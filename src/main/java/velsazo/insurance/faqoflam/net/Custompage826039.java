/*
 * Shows one web page screen inside an Android WebView. onCreate sets up the WebView's scripting,
 * storage, zoom, cookie and download behaviour, then loads either the saved history, an asset page
 * named in the launch intent, or a default address from resources. PageWebViewClient decides for
 * each link whether the WebView loads it or another app gets it through an intent. It records the
 * last handled address in lastUrl and shows the refresh indicator while a page loads.
 * PageChromeClient answers page geolocation prompts, sometimes only after a runtime permission
 * request whose result comes back through the shared pendingGeoCallback and pendingGeoOrigin
 * fields. Lifecycle callbacks pause and resume the WebView and cookie syncing, and save the
 * WebView history into the instance state.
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

public class Custompage826039 extends AndromoActivity
{
    private int lastIndex = -1;
    /**
     * Chooses between the two generic branches at the end of handleUrl; it also decides whether
     * sms and smsto links get their own branch.
     */
    private boolean useNativeUrlHandling = true;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu built during a load still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every answer given in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate together: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView callback only while a permission request or rationale dialog is
     * outstanding, so the answer can be delivered later from another callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why each use of it is null-checked.
     */
    MenuItem refreshMenuItem;
    /**
     * -1 marks a theme that has not been resolved yet.
     */
    int themeResId = -1;

    /**
     * Requested with request code 1, the same code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * Accepts only a file URL whose path starts with the page's asset prefix and has no ".."
     * segment; the path is split on both slash and backslash. For example,
     * ".../Custompage826039/faq.html" passes, while ".../Custompage826039/../x.html" fails on the
     * ".." segment.
     */
    private static boolean isAssetPageUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Custompage826039"))
            return false;
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or a failed call is ignored, so the step does nothing where it cannot run.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException be) {
                // ignore
            } catch (IllegalAccessException be) {
                // ignore
            } catch (InvocationTargetException ie) {
                // ignore
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading. Before the menu exists this does
     * nothing, and onCreateOptionsMenu applies the indicator later using pageLoading.
     */
    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage826039_activity_title);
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
        // Hands the check to the shared static helper, passing the style string "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Runs only when onKeyDown passes the back key on to super, which happens when the WebView
        // has no earlier page to return to.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme only once; a value already set is kept.
        if (themeResId == -1)
            themeResId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage826039_activity_title);
        // Creates the sync manager here so that the getInstance calls in onResume, onPause and
        // onPageFinished find an instance.
        CookieSyncManager.createInstance(this);
        // The id must exist in the layout chosen by setContentView() below; otherwise webView is
        // null and the next call throws.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // allow mixed content (http inclusion inside of an https page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls are guarded by the Lollipop check because they require that API level.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Turns on plugins only above API level 7 (ECLAIR_MR1).
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // support zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, while pinch zoom stays available whenever built-in
        // zoom is on.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // For a download, first tries to view the URL with its MIME type. If no app handles that,
        // it opens the URL more generally, and if that also fails it shows a toast.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (android.content.ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Load a relative page received in the intent; it follows our asset path.
        String strUrl = "";
        // The extra may be missing, so strUrl can become null here; the check below allows for
        // that.
        Intent i = getIntent();
        if (i != null)
            strUrl = i.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");

        // The relative page is checked after the asset prefix is added, so the string that passes
        // the check is the one that gets loaded. Saved state after a recreation takes priority over
        // an intent page, and an intent page over the default content.
        if (savedInstanceState == null && strUrl != null && !strUrl.equals("") && isAssetPageUrl("file:///android_asset/Custompage826039" + strUrl)) {
            strUrl = "file:///android_asset/Custompage826039" + strUrl;
            webView.loadUrl(strUrl);
        } else if(savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else {
            // if no relative url received, then load the default url.
            strUrl = getString(R.string.Custompage826039_webview_content);
            // The default content is a string resource that is loaded as a URL.
            webView.loadUrl(strUrl);
        }

        // Fills the content ad container; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keeps the refresh item so page callbacks can expand and collapse its action view.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            showRefreshIndicator();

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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the back key was pressed and we can navigate back to the previous page in the WebView's history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Steps back through the WebView history and returns true, so the activity does not
            // treat this as a back press.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.refresh:
                // Returns true even when webView is null, so the item is reported as handled
                // either way.
                if (webView != null)
                    webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is waiting. The permission is
        // granted only if every result is granted: [GRANTED, DENIED] gives false, and an empty
        // array, as with an interrupted request, also gives false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean success = false;
            if (grantResults.length > 0) {
                success = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
            // Clearing both fields sends later results to super until a new prompt is pending.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts the cookie syncing that onPause
        // stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        super.onSaveInstanceState(outState);
        // The bundle also receives the WebView state, which onCreate restores.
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
        // Supplies the layout that must contain webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes navigation requests through handleUrl and updates the loading indicator as each page
     * starts and finishes.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last address this client handled or handed off; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so lastUrl changes even when no app is found. Any failure
         * shows the given message, or no message when errorMessageId is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // opens sms/smsto links through an intent built for the scheme
        private boolean openExternalUri(Uri originalUri, String scheme) {
            // Like launchIntent, it records the URI before trying, but on failure it always shows
            // the generic "no app" message.
            lastUrl = originalUri.toString();
            try {
                Intent intent = IntentUtils.createIntent(originalUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true stops the WebView from loading the URL, and false lets it load. The
         * checks run in order: app links, tel, sms/smsto (only without native handling), mailto,
         * geo, market and vnd.youtube, then one of two generic branches.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // User clicked on a link inside WebView
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Check for Andromo style android intents
            if (UriUtils.isAppLink(uri)) {
                // Even when opening fails and a toast is shown, the link is reported as handled.
                if (!IntentUtils.openAppLink(Custompage826039.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; control then reaches the
                // final return true.
                uri = UriBuilder.build(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            } else if (!useNativeUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
                openExternalUri(UriBuilder.build(uri, 5432), scheme);
            else if ("mailto".equals(scheme))
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
            else if ("geo".equals(scheme))
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
            else if ("market".equals(scheme)) {
                uri = UriBuilder.build(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme))
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
            else if (useNativeUrlHandling) {
                // Both variables are declared outside the try so the catch block can tell how far
                // processing got.
                String newUrl = null;
                Uri postBuiltUri = null;
                try {
                    // Addresses the WebView should show itself are returned as false, so the
                    // WebView navigates to them normally.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // Rebuild the uri before handing it to an external app.
                    postBuiltUri = UriBuilder.toExternalUri(uri);
                    newUrl = postBuiltUri.toString();

                    // No app available to open the rebuilt url
                    try {
                        // When no app can open the rebuilt URL, a toast is shown but the link
                        // still counts as handled and the WebView stays on its page.
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch(Exception e) {
                    // The message depends on how far the try got. A WebView address gets a
                    // formatted display string. When a rebuilt URI exists, it is shown and
                    // recorded. Otherwise the original URI is shown.
                    if (UriUtils.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (postBuiltUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(postBuiltUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Every failure that is not returned early above ends here and is still reported
                // as handled.
                lastUrl = urlString;
                return true;
            } else { // old style Android handling
                // Check if we've been sent back to the local layout
                if ("file:///android_asset/webkit/".equals(urlString))
                    return false;
                else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // An about:blank navigation replays lastUrl. For example, if lastUrl is
                    // "tel:123", the dial handling runs again; if it is an ordinary web address,
                    // the WebView loads it.
                    boolean skip = false;

                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These are the schemes that handleUrl passes to other apps, so they are
                        // dispatched again instead of being loaded into the WebView.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                            skip = true;
                    }
                    if (skip) {
                    	// Recursion stops after one step, because lastUri has one of the schemes
                    	// listed above, not about:blank.
                    	handleUrl(view, lastUri);
                        return true;
                    }
                    view.loadUrl(lastUrl);
                    return true;
                } else { // Success: Stay inside custom WebView
                    // The WebView loads the URL itself, and it becomes the address to replay.
                    lastUrl = urlString;
                    return false;
                }
            }

            // the link was handed to another app
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the indicator and syncs cookies to storage after
            // each finished page.
            pageLoading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.collapseActionView(refreshMenuItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading is set first, so a menu created while the page loads still shows the
            // indicator.
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation") // see the override with the newer WebResourceRequest for more info.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above, the request's URL goes through the same handleUrl routing as
            // the string version.
            return handleUrl(view, request.getUrl());
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 4 MB gives a quota of 8
            // MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Location is allowed at once only if both fine and coarse permissions are already
                // granted.
                boolean allow = (ContextCompat.checkSelfPermission(Custompage826039.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage826039.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (allow)
                    callback.invoke(origin, true, false);
                else {
                    // Both fields are kept until onRequestPermissionsResult answers the page and
                    // clears them.
                    pendingGeoCallback = callback; // save the callback so we can call it as soon as we finish the permission request
                    pendingGeoOrigin = origin; // save the origin as well

                    // explain why the permission is needed before requesting it
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826039.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage826039.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The rationale dialog appears only when the system reports that an
                        // explanation should be shown for either permission; otherwise the request
                        // goes out directly.
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // OK asks for both location permissions with request code
                                        // 1, and the answer reaches the page through
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Custompage826039.this, locationPermissions, 1);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies location to the waiting page without
                                        // making a permission request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closing the dialog without choosing a button also denies
                                // location to the page.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage826039.this);
                        // Both buttons share one listener, which tells them apart by the which
                        // value in onClick.
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else // request permission straight away
                        ActivityCompat.requestPermissions(Custompage826039.this, locationPermissions, 1);
                }
            } else
                callback.invoke(origin, false, false);
        }
    }
}
