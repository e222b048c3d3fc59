/*
 * Every cache and download permission is derived from one check, external storage being mounted,
 * so all three answers always agree.
 */
package velsazo.insurance.faqoflam.net;

import android.os.Environment;

/**
 * When tracks may be kept in the cache: the cache lives on external storage, so only while it
 * is mounted.
 */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isCacheEnabled();
    }

    /** Queued tracks download by themselves whenever downloads are allowed. */
    public static boolean isAutoDownloadEnabled() {
        return isDownloadAllowed();
    }
}
