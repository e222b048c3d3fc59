/*
 * Builds the uri that is handed to another app. Both methods only lower-case the scheme with
 * normalizeScheme and keep the rest as it is.
 */
package velsazo.insurance.faqoflam.net;

import android.net.Uri;

/**
 * Builds the uri that a link hands to another app.
 */
public class UriBuilder {
    /**
     * The uri for the app that handles its scheme. The code tells what kind of app receives it;
     * the uri keeps its scheme and content, so it can be routed again.
     */
    public static Uri build(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The uri opened outside the app, with its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
