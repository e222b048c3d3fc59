/*
 * Declares the callback through which the cache reports each item's state change, by key.
 */
package velsazo.insurance.faqoflam.net;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {
    /** Told of each change of an item's state. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
