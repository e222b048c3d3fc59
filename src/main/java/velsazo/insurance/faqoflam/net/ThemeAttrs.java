/*
 * Reads attribute values from a context's theme: resource ids, primary text colour and a colour
 * dimmed by the theme's disabledAlpha. getThemedContext wraps a context in another theme, so these
 * reads can run against that theme.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public class ThemeAttrs {
    /** The resource an attribute of the context's theme names, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute yields its resource id in data rather than
        // the resolved value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour as the theme shows a disabled control. */
    public static int getDimmedColor(Context themed, int color) {
        TypedValue alpha = new TypedValue();
        // If the theme has no disabledAlpha, 0.5 is used.
        float disabled = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, alpha, true) ? alpha.getFloat() : 0.5f;
        // Only alpha is scaled, e.g. opaque alpha 255 with 0.5 becomes round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * disabled), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource can be a selector, so its default colour is taken; an
        // inline colour sits in data.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
    }
}
