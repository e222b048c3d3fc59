/*
 * Sorts the links a WebView meets into app links, pages to load in place and links to open
 * outside. It also formats links for display and for the dialer.
 */
package velsazo.insurance.faqoflam.net;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the web pages which links are the app's own and how a link is shown in a message.
 */
public class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** An app link names a screen of this app: andromo://ScreenName. */
    public static boolean isAppLink(Uri uri) {
        // The comparison is case-sensitive, so a scheme such as ANDROMO is not an app link.
        return "andromo".equals(uri.getScheme());
    }

    /** The app's own local pages and about:blank load in the WebView; every other link opens outside. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String url = uri.toString();
        // The asset prefix must match exactly, while about:blank matches in any case.
        return url.startsWith(ASSET_PREFIX) || "about:blank".equalsIgnoreCase(url);
    }

    public static String toDisplayString(Uri uri) {
        // valueOf gives the text "null" for a null uri instead of throwing.
        return String.valueOf(uri);
    }

    /** A local page is named by its path below the assets. */
    public static String formatForDisplay(String text) {
        return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
    }

    /**
     * The tel: uri with the separators taken out of its number and its keypad letters as their
     * digits, so the dialer gets the whole number alone.
     */
    public static Uri toDialUri(Uri telUri) {
        // Letters become keypad digits before separators are removed, e.g. tel:1-800-FLOWERS gives
        // tel:18003569377.
        String number = PhoneNumberUtils.convertKeypadLettersToDigits(telUri.getSchemeSpecificPart());
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(number), null);
    }
}
