/*
 * Robolectric tests that launch each custom page activity listed in the launcher array and drive
 * it the way WebView and the user would: through its WebViewClient, WebChromeClient and download
 * listener, and through the menu and the back key. The checks are on the loaded URL, the intents
 * started and the toasts shown. The helpers below pick the page classes, open one with an optional
 * navigation extra, and feed a URL to the page's own client. Tests that call checkActivities(true)
 * change application-wide shadow state, so any intent with no handler makes startActivity throw
 * ActivityNotFoundException, and the page must turn that into a toast.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Every expected page URL starts with this prefix, followed by a folder named after the
     * activity's simple name.
     */
    private static final String ASSETS = "file:///android_asset/";

    /**
     * Keeps only launcher entries containing ".Custompage", which are fully qualified class names
     * as open and Class.forName need. If nothing matches, the loop tests pass without checking
     * anything.
     */
    private static String[] pages() {
        return java.util.Arrays.stream(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.launcher_screens))
                .filter(name -> name.contains(".Custompage")).toArray(String[]::new);
    }

    /**
     * Reads the fallback a refused navigation must load, from a string resource named after the
     * class, such as Custompage826005_webview_content. A missing resource gives identifier 0, and
     * getString then throws.
     */
    private static String content(Activity page) {
        String name = page.getClass().getSimpleName();
        return page.getString(page.getResources().getIdentifier(name + "_webview_content", "string", page.getPackageName()));
    }

    /**
     * Every page must hold a WebView with id webView1, or the cast or later calls fail.
     */
    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /**
     * A null extraKey means a plain launch. setup() runs create, start and resume, so the WebView
     * has already been given its URL when the activity is returned.
     */
    private static Activity open(String page, String extraKey, String extra) throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), page);
        if (extraKey != null) {
            intent.putExtra(extraKey, extra);
        }
        return Robolectric.buildActivity(Class.forName(page).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Calls the client the page installed, as WebView would on a navigation. True means the page
     * handled the link itself by starting an intent or showing a toast; false lets WebView load
     * it.
     */
    private static boolean follow(Activity page, String url) {
        WebView view = webView(page);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void everyPageOpensFromTheLauncherWithItsTitleAndContent() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : pages()) {
            // Text after the last dot, for example
            // "velsazo.insurance.faqoflam.net.Custompage826005" becomes "Custompage826005". It is
            // used both for resource names and for the asset folder.
            String simple = name.substring(name.lastIndexOf('.') + 1);
            Activity page = Start.open(launcher, simple);
            assertEquals(page.getString(page.getResources().getIdentifier(simple + "_activity_title", "string", page.getPackageName())), page.getTitle());
            // With no navigation extra, each page loads index.html from its own folder.
            assertEquals(ASSETS + simple + "/index.html", shadowOf(webView(page)).getLastLoadedUrl());
        }
    }

    @Test
    public void navigationPageOpensAPageOfTheFolderAndClimbingOutIsRefused() throws Exception {
        // The extra path is appended to the page's own folder, and the query is kept.
        Activity page = open(Custompage826005.class.getName(), "velsazo.insurance.faqoflam.net.NAVIGATION_PAGE", "/index.html?q=1");
        assertEquals(ASSETS + "Custompage826005/index.html?q=1", shadowOf(webView(page)).getLastLoadedUrl());
        // This page reads its extra under a different key prefix, so each page is opened with the
        // key it reads; the fragment is kept too.
        page = open(Custompage826009.class.getName(), "appmaker.insurance.faqoflam.net.NAVIGATION_PAGE", "/index.html#a");
        assertEquals(ASSETS + "Custompage826009/index.html#a", shadowOf(webView(page)).getLastLoadedUrl());
        // Each page's own check: 05 decodes, 24 strips the query and trims, 28 and 39 check the
        // asset url, 36 the parsed path.
        String[][] refused = {{"05", "/%2E%2E/x.html"}, {"24", "/ .. /x.html"}, {"28", "/..\\x.html"},
                {"36", "/../x.html"}, {"39", "/../Custompage826040/index.html"}};
        for (String[] r : refused) {
            // The two-digit suffix completes the class name, so "05" opens Custompage826005.
            page = open("velsazo.insurance.faqoflam.net.Custompage8260" + r[0], "velsazo.insurance.faqoflam.net.NAVIGATION_PAGE", r[1]);
            // A refused path must load the page's content string instead of a URL outside its
            // folder. The suffix serves as the message, so a failure names the page.
            assertEquals(r[0], content(page), shadowOf(webView(page)).getLastLoadedUrl());
        }
    }

    @Test
    public void linksGoWhereTheirSchemeSaysOnEveryPage() throws Exception {
        // Each row is link, expected action, expected data. Tel links become ACTION_DIAL with
        // letters mapped to phone keypad digits and separators dropped: C2 L5 A2 I4 M6 S7 turns
        // "1-800 CLAIMS" into tel:1800252467. An upper-case HTTP scheme is lowercased, and the
        // other schemes pass unchanged with ACTION_VIEW.
        String[][] links = {
                {"tel:1-800 CLAIMS", Intent.ACTION_DIAL, "tel:1800252467"},
                {"mailto:a@b.c", Intent.ACTION_VIEW, "mailto:a@b.c"},
                {"geo:1,2", Intent.ACTION_VIEW, "geo:1,2"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"sms:555", Intent.ACTION_VIEW, "sms:555"},
                {"HTTP://example.org/a", Intent.ACTION_VIEW, "http://example.org/a"}};
        for (String name : pages()) {
            Activity page = open(name, null, null);
            for (String[] link : links) {
                assertTrue(name + link[0], follow(page, link[0]));
                // getNextStartedActivity removes the intent it returns, so each link is checked
                // against its own intent only.
                Intent started = shadowOf(page).getNextStartedActivity();
                assertEquals(name + link[0], link[1], started.getAction());
                assertEquals(name + link[0], link[2], started.getDataString());
            }
            // The andromo scheme must open the named page class by explicit component.
            assertTrue(follow(page, "andromo://Custompage826007"));
            assertEquals(name, Custompage826007.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            // Asset URLs and about:blank return false, so WebView loads them itself. The null
            // check after them proves neither started anything.
            assertFalse(name, follow(page, ASSETS + "Custompage826007/index.html"));
            assertFalse(name, follow(page, "about:blank"));
            assertNull(name, shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void aMissingAppGivesThePagesToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity page = open(Custompage826030.class.getName(), null, null);
        String[][] links = {{"tel:1", "dialer_not_available"}, {"mailto:a@b.c", "no_email_clients_configured"},
                {"geo:1,2", "no_app_found_to_open_map_location"}, {"market://x", "no_app_found_to_open_market_link"},
                {"http://example.org", "no_app_found_to_open_url"}};
        for (String[] link : links) {
            assertTrue(follow(page, link[0]));
            // Each scheme has its own message, looked up by resource name.
            assertEquals(page.getString(page.getResources().getIdentifier(link[1], "string", page.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        // An andromo target with no matching screen is still handled, with failed_to_open_url
        // formatted with the whole URL.
        assertTrue(follow(page, "andromo://NoSuchScreen"));
        assertEquals(page.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistoryBeforeLeaving() throws Exception {
        Activity page = open(Custompage826017.class.getName(), null, null);
        // The refresh item must be consumed and reload the WebView exactly once.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadowOf(webView(page)).getReloadInvocations());

        // With history to go back to, the back key goes back once and the activity keeps running.
        shadowOf(webView(page)).setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void webViewStateSurvivesRecreation() throws Exception {
        for (String name : pages()) {
            String simple = name.substring(name.lastIndexOf('.') + 1);
            // Both keys are put because pages read one prefix or the other.
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name)
                    .putExtra("velsazo.insurance.faqoflam.net.NAVIGATION_PAGE", "/index.html")
                    .putExtra("appmaker.insurance.faqoflam.net.NAVIGATION_PAGE", "/index.html");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            // Makes the current URL differ from the one loaded at start, so restoring the loaded
            // URL again would fail the check below.
            shadowOf(webView(controller.get())).pushEntryToHistory(ASSETS + simple + "/index.html#second");
            android.os.Bundle saved = new android.os.Bundle();
            controller.saveInstanceState(saved);
            assertTrue(name, saved.containsKey("android:viewHierarchyState"));
            controller.recreate();
            // The recreated activity's WebView must report the pushed URL, so each page has to
            // carry its WebView state across recreation.
            assertEquals(name, ASSETS + simple + "/index.html#second", webView(controller.get()).getUrl());
        }
    }

    @Test
    public void downloadIsHandedToAnAppOrElseOpened() throws Exception {
        Activity page = open(Custompage826019.class.getName(), null, null);
        // Without activity checking every intent is recorded; the download must start an intent
        // typed with the given MIME type.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart("http://example.org/f.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", started.getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String name : pages()) {
            // Toast state is global, so it is cleared to keep an earlier page's toast from passing
            // this page's check.
            ShadowToast.reset();
            Activity other = open(name, null, null);
            // With activity checking on, a blob URL finds no handler on any page and must give the
            // no_app_found_to_open_url toast.
            shadowOf(webView(other)).getDownloadListener().onDownloadStart("blob:http://example.org/1", "agent", "", "application/pdf", 10);
            assertEquals(name, page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }
        // This filter matches http VIEW intents with no MIME type. The typed intent therefore
        // still finds no handler, and the page must fall back to viewing the bare URL, as the
        // checks below expect.
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(webView(page)).getDownloadListener().onDownloadStart("http://example.org/f.pdf", "agent", "", "application/pdf", 10);
        started = shadowOf(page).getNextStartedActivity();
        assertNull(started.getType());
        assertEquals("http://example.org/f.pdf", started.getDataString());
    }

    @Test
    public void locationPromptIsDeniedWhileThePagesFlagIsOff() throws Exception {
        Activity page = open(Custompage826024.class.getName(), null, null);
        // Starts as true, so the test passes only if the callback runs with allow false; if it
        // never runs, the assertion fails.
        final boolean[] answer = {true};
        shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
        // Empty arrays, as Android gives for a cancelled permission request, must not make the
        // page throw.
        page.onRequestPermissionsResult(1, new String[0], new int[0]);
    }
}
