/*
 * Formats milliseconds as a clock time, adding an hour field only from one hour on.
 */
package velsazo.insurance.faqoflam.net;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormat {
    public static String format(int millis) {
        // Negative input counts as 0, and milliseconds are truncated, so 3725999 gives 3725 s,
        // shown as 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not padded, e.g. 59000 gives 0:59 and 600000 gives 10:00; Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
