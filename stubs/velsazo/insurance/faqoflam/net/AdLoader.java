package velsazo.insurance.faqoflam.net;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: no ad is shown and the ad layout
 * stays empty.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        loadAd(activity, container);
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void reset() {
    }
}
