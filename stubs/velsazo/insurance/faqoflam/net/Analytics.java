package velsazo.insurance.faqoflam.net;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: logs each screen shown.
 */
public class Analytics {
    public static void screenShown(String title, String type) {
        Log.i("Analytics", type + ": " + title);
    }
}
