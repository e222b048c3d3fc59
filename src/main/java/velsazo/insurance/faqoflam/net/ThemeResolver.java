/*
 * Returns the application's label resource id and turns such an id into its text.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;

/**
 * Looks up the app's label resource, the name the screens show for the app.
 */
public class ThemeResolver {
    public static int resolve(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name a resolved label resource stands for. */
    public static String resolveName(Context context, int labelRes) {
        // getString throws Resources.NotFoundException for an id with no string, such as 0.
        return context.getString(labelRes);
    }
}
