/*
 * Shows web content in a WebView, loading a bundled asset page, a restored session or a default
 * URL, with the options-menu refresh item doubling as a loading spinner. onCreate configures the
 * WebView and attaches ChromeClient, PageViewClient and a download listener. PageViewClient routes
 * each clicked link by scheme to the dialer, email, maps, store, video or browser apps, and
 * records lastUrl so a later about:blank load can repeat the previous navigation. ChromeClient and
 * onRequestPermissionsResult share the pending geolocation callback and origin across the
 * asynchronous runtime permission flow. The loading flag and refreshItem let page callbacks and
 * menu creation show the spinner in either order, and the pause/resume callbacks forward to the
 * WebView and cookie sync.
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

public class Custompage826022 extends AndromoActivity
{
   WebView webView;
   MenuItem refreshItem;
   
   /**
    * Stays -1 until onCreate resolves it once through ThemeResolver; a value already set is kept.
    */
   int activityIndex = -1;
   private int pendingIndex = -1;
   
   /**
    * When true, ordinary links leave the WebView through the catch-all external branch of
    * handleUrlLoading, and sms/smsto links skip their own branch and reach that one.
    */
   private boolean openExternally = true;
   /**
    * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
    * mid-load still shows the spinner.
    */
   private boolean loading = false;
   /**
    * When false, the WebView geolocation setting stays off and every page prompt is denied at once
    * without asking for permissions.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the five zoom and viewport settings applied in onCreate.
    */
   private boolean zoomEnabled = true;
   
   /**
    * Held between a page's geolocation prompt and the user's answer, which comes later from the
    * dialog or onRequestPermissionsResult; cleared once that method has answered.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;
   /**
    * Both location permissions are requested together with request code 1, which
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

   private static AndromoActivity.ActivityHelper permissionChecker = new AndromoActivity.ActivityHelper();
   
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray( R.array.activity_000_classes );
   }
   
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString( R.string.Custompage826022_activity_title );
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
   return "Custom Page";
   }
   
   

   @Override

   protected boolean isToolbarEnabled() {
      return true;
   }
   
   @Override
   protected boolean isParentReachable() {
      return permissionChecker.isParentReachable(this, "material");
   }
   
   @Override
   protected void setContentView()
   {
      setContentView( R.layout.webview_main );
   }
   
   /**
    * Calls a public no-argument WebView method by name through reflection, doing nothing when
    * webView is null; a missing method, denied access or a throwing call is silently ignored.
    * onPause and onResume use it to forward lifecycle calls.
    */
   private void invokeWebViewMethod(String method) {
      if (webView == null)
         return;
      
      try {
         WebView.class.getMethod(method).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
   }
   
   /**
    * Expands the refresh item's action view as the spinner; before the menu exists this does
    * nothing, and onCreateOptionsMenu calls it again if a load is still running.
    */
   protected final void showLoadingIndicator() {
      if (this.refreshItem != null)
         MenuItemCompat.expandActionView(this.refreshItem);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      if (activityIndex == -1)
         activityIndex = ThemeResolver.resolve(this);
      
      setToolbarTitle( R.string.Custompage826022_activity_title );

      // The CookieSyncManager.getInstance calls in onPageFinished, onPause and onResume depend on
      // this instance having been created first.
      android.webkit.CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);

      webView.setWebChromeClient(new ChromeClient());
      
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new PageViewClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Web database files are placed in the app's own databases directory, built from the package
      // name.
      webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      
      // From Lollipop on, mixed HTTP/HTTPS content runs in compatibility mode and this WebView
      // accepts third-party cookies.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      
      // Built-in pinch zoom without on-screen buttons; overview mode and wide viewport follow the
      // same flag, so turning zoom off also lays pages out at device width.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);       
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      
    // Downloads never happen inside the WebView: the URL and MIME type go to an ACTION_VIEW
    // intent; if no app handles it, the URL is opened as a link, and a toast is shown if that also
    // finds no app.
    webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
         {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
               try
               {
                  IntentUtils.openUrl( webView.getContext(), url );
               }
               catch (ActivityNotFoundException noBrowser)
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });

      String webUrl = "";

      // See if we have a target page in intent
      Intent intent = getIntent();
      if (intent != null)
         webUrl = intent.getStringExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE");
      
      // Order of precedence: a fresh start with a non-empty extra loads the asset page, any saved
      // state is restored, and otherwise the default URL from resources is loaded; a null or empty
      // extra falls through to the default.
      if (savedInstanceState == null && webUrl != null && !webUrl.equals("")) {
         String targetUrl = "file:///android_asset/Custompage826022" + webUrl;
         webView.loadUrl(targetUrl);
      } else if (savedInstanceState != null) {
         // Restore webview state
         webView.restoreState(savedInstanceState);
      } else {
         // Default url from init settings
         webView.loadUrl(getString(R.string.Custompage826022_webview_content));
      }
      
      // The content ad is placed in contentAdLayout here and again on onDelayedAdLoad.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
                  
   }
   
   private final class ChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants double the page's estimated need, so an estimate of 5 MB yields a 10 MB quota
         // regardless of the current or total quota.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }
      
      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
      {
         // The third argument false means the WebView does not remember the decision, so the page
         // can prompt again.
         if (!geolocationEnabled) {
            callback.invoke(origin, false, false);
            return;
         }

         // Geolocation is allowed only when both fine and coarse location are already granted.
         if (ContextCompat.checkSelfPermission(Custompage826022.this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage826022.this, Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED)
         {
            // Location permission has already been granted, allow geolocation and invoke callback
            callback.invoke(origin, true, false);
            return;
         }

         // Do we need to ask for permission?  If we can show rationale, present it.
         pendingLocationCallback = callback;
         pendingLocationOrigin = origin;
         // A rationale dialog is shown if either permission calls for one; OK starts the system
         // request, while Cancel or dismissing the dialog denies the pending prompt.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage826022.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
               ActivityCompat.shouldShowRequestPermissionRationale(Custompage826022.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String alertMessage = getString(R.string.location_permission_request);
            
            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                              Custompage826022.this,
                              locationPermissions,
                              1);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Reject permission request and invoke callback
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        break;
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Reject permission request and invoke callback
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
               }
            };
                     
            android.support.v7.app.AlertDialog.Builder alertBuilderLocation = new android.support.v7.app.AlertDialog.Builder(Custompage826022.this);
            alertBuilderLocation.setMessage(alertMessage).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler);
            android.support.v7.app.AlertDialog alertLocation = alertBuilderLocation.create();
            alertLocation.show();

         } else {
            // No rationale needed, so the system permission request starts directly.
            ActivityCompat.requestPermissions(
                  Custompage826022.this,
                  locationPermissions,
                  1);
         }
      }
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for other request codes, or arriving with no pending prompt, go to the base class.
      if (requestCode != 1 ||
            pendingLocationCallback == null || pendingLocationOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }
      
      // Granted only when the result array is non-empty and every entry is granted, so {GRANTED,
      // DENIED} gives false and an empty array from an interrupted request counts as a denial.
      boolean granted = true;
      if (grantResults.length > 0) {
         for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }
      } else {
         granted = false;
      }
      
      pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
      // Cleared so a later result with code 1 but no new prompt goes to the base class.
      pendingLocationCallback = null;
      pendingLocationOrigin = null;
   }

   
   /**
    * Decides for each navigation whether the WebView loads it or another app handles it, and
    * drives the loading spinner and cookie sync from page events.
    */
   private final class PageViewClient extends WebViewClient {
      /**
       * Last URL that was dispatched or loaded; the about:blank branch of handleUrlLoading replays
       * it.
       */
      String lastUrl = "";

      /**
       * Builds the intent through IntentUtils with the caller's scheme as the second argument; any
       * failure shows a toast and yields false.
       */
      private boolean launchUriIntent( Uri uri, String errorMessagePattern ) {
         lastUrl = uri.toString();
         boolean success = true;
     
         try
            {
               Intent intent = IntentUtils.createIntent(uri, errorMessagePattern);
               startActivity(intent);
            } 
            catch ( Exception e ) 
            {
               Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               success = false;
            }
  
         return success;
      }

      /**
       * A messageId of 0 suppresses the failure toast; lastUrl is recorded before launching,
       * whether or not the launch succeeds.
       */
      private boolean launchIntentWithAction( String action, Uri uri, int messageId ) {
         lastUrl = uri.toString();
         boolean success = true;
         
         try
         {
            Intent intent = new Intent( action, uri );
            startActivity(intent);
         } 
         catch ( Exception e ) 
         {
            if ( messageId != 0 )
               Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
            success = false;
         }
         
         return success;
      }
      
      /**
       * Returns true when the URL was handled here and the WebView must not load it, false to let
       * the WebView load it. Checks run in order: app links, tel, sms/smsto (only when not opening
       * externally), mailto, geo, market, vnd.youtube, then either the external catch-all or the
       * in-WebView rules.
       */
      private boolean handleUrlLoading(WebView view, Uri uri) {
         boolean override = true;
         
         String scheme = uri.getScheme();
         String url = uri.toString();
         
         // A failed app-link launch only shows a toast; the navigation still counts as handled.
         if ( UriUtils.isAppLink(uri) ) {
            // URI meant for an external app
            if (!IntentUtils.openAppLink(Custompage826022.this, uri))
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uri.toString();
         } else if("tel".equals(scheme)) {
            // Special url for dialer
            Uri dialUri = UriBuilder.build( UriUtils.toDialUri(uri), 5432 );
            launchIntentWithAction( Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available );
         } else if ( !openExternally && ("sms".equals( scheme ) || "smsto".equals( scheme )) ) {
            Uri smsUri = UriBuilder.build( uri, 5432 );
            launchUriIntent( smsUri, scheme );
         } else if("mailto".equals(scheme)) {
            // Special url for email app intent
            Uri mailtoUri = UriBuilder.build( uri, 5418 );
            launchIntentWithAction( Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured );
         } else if("geo".equals(scheme)) {
            // Special url for maps intent
            Uri geoUri = UriBuilder.build( uri, 5418 );
            launchIntentWithAction( Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location );
         } else if ("market".equals(scheme)) {
            Uri marketUri = UriBuilder.build( uri, 5432 );
            launchIntentWithAction( Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link );
         } else if ("vnd.youtube".equals(scheme)) {
            Uri videoUri = UriBuilder.build( uri, 5383 );
            launchIntentWithAction( Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url );
         } else if ( openExternally ) {
            // Open the link outside of the WebView
            Uri externalUri = null; 
            String externalUrl = null;
            try
            {
               if ( UriUtils.shouldLoadInWebView(uri) ) {
                  // Special-case URIs are left to the WebView
                  lastUrl = url;
                  return false;
               }
               
               externalUri = UriBuilder.toExternalUri(uri);
               externalUrl = externalUri.toString();
               try
               {
                  IntentUtils.openUrl( view.getContext(), externalUrl );
               } 
               catch ( ActivityNotFoundException e ) 
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = externalUrl;
            } 
            catch ( Exception e )
            {
               // Failed to create openable url
               String message;
               // The toast and lastUrl use the converted external URI when conversion got that
               // far, and the original URL otherwise.
               String failedUrl = url;
               if ( UriUtils.shouldLoadInWebView(uri) ) 
                  message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
               else if ( externalUri != null ) {
                  message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri));
                  failedUrl = externalUrl;
               }
               else
                  message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                  
               Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
               lastUrl = failedUrl;
            }
         } else {
            // Just pass to the general URL loader
            if ("file:///android_asset/webkit/".equals(url)) {
               override = false;
            } else if ( "about:blank".equalsIgnoreCase(url) ) {
               Uri lastUri = Uri.parse(lastUrl);
               if (lastUri != null) {
                  String scheme2 = lastUri.getScheme();
                  if ("andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2) ) {
                     override = true;
                  } else {
                     override = false;
                  }
               } else {
                  override = false;
               }
               
               if (override)
                  handleUrlLoading(view, lastUri);
               else
                  view.loadUrl(lastUrl);
               override = true;
            }
            else {
               // Any other URL loads normally in the WebView and becomes the replay target.
               lastUrl = url;
               override = false;
            }
         }
         
         return override;
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is swallowed, and lastUrl records it.
         if ( url == null || url.equals("") ) {
            lastUrl = url;
            return true;
         } 
         
         return handleUrlLoading( view, Uri.parse(url) );
      }
      
      /**
       * On API 24 and above the WebView passes a request object instead; its URL goes through the
       * same handleUrlLoading path.
       */
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return handleUrlLoading( view, request.getUrl() );
      }
      
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }
      
      @Override
      public void onLoadResource(WebView view, String url) {
      }
      
      /**
       * Raises the loading flag first so a menu created after this call also shows the spinner.
       */
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         loading = true;
         showLoadingIndicator();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         loading = false;
         if ( refreshItem != null )
            MenuItemCompat.collapseActionView( refreshItem );
         
         // Persists cookies after each finished page, so a session set during a load survives a
         // restart.
         CookieSyncManager.getInstance().sync();
      }
      
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }
      
   }

   // Return true from this event callback if the event is completely handled
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // If we are using the back button and not exiting the application  
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }

      // Call superclass events
      return super.onKeyDown(keyCode, event);
   }
   
   @Override
   public void onBackPressed() {
      
      super.onBackPressed();
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
         getMenuInflater().inflate( R.menu.webview_options_menu, menu );
      
         // The refresh item is captured so page callbacks can show or hide its spinner; if a page
         // is already loading, the spinner is shown right away.
         this.refreshItem = menu.findItem(R.id.refresh);
         if (loading)
            showLoadingIndicator();
      
      return super.onCreateOptionsMenu( menu );
   }
   
   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      int itemId = item.getItemId();

      // The refresh item reloads the current page and reports the event as consumed even when no
      // WebView exists.
      if (itemId == R.id.refresh) {
         if (webView != null)
            webView.reload();
         return true;
      } else {
         return super.onOptionsItemSelected( item );
      }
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
   protected void onPause()
   {
      super.onPause();
      // Pauses WebView processing and stops cookie syncing while the activity is not in the
      // foreground; onResume reverses both.
      invokeWebViewMethod("onPause");
      
      CookieSyncManager.getInstance().stopSync();
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
      // Resumes WebView processing and cookie syncing stopped in onPause.
      invokeWebViewMethod("onResume");
      
      CookieSyncManager.getInstance().startSync();
   }
   
  @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
     super.onSaveInstanceState(outState);
     // This state is restored in onCreate, whatever target page the intent carries.
     webView.saveState(outState);
  }
  
  @Override
  protected boolean isDetailActivity() {
     return false;
  }

  @Override
  public void onDelayedAdLoad() {
     super.onDelayedAdLoad();
     AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
}
