package velsazo.insurance.faqoflam.net;

import android.content.Context;

/**
 * Looks up the app's label resource, the name the screens show for the app.
 */
public class ThemeResolver {
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
