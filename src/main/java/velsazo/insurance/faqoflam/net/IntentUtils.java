/*
 * Builds and starts intents for links: in-app screen links resolved to this app's activity
 * classes, sms links, and plain web urls.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that links go to.
 */
public class IntentUtils {
    /**
     * Opens the screen of this app that an app link names (andromo://ScreenName); false when
     * there is no such screen or it can't be started.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // A bare name like "Audio1" gets the package name in front, giving "<package>.Audio1"; a
        // dotted name is taken as a full class name.
        if (screen.indexOf('.') < 0) {
            screen = context.getPackageName() + "." + screen;
        }
        Intent intent = new Intent().setClassName(context, screen);
        // Checking resolution first turns an unknown screen into false instead of an exception.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The intent that opens a messaging app for an sms: or smsto: uri. */
    public static Intent createIntent(Uri uri, String scheme) {
        // smsto opens a compose screen with SENDTO; sms and any other scheme use VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the url in a browser; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
