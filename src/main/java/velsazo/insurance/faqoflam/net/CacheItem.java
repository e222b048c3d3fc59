/*
 * A mutable record for one cached track: whether it is stored, its file name, its cache state and
 * a progress value, all starting empty.
 */
package velsazo.insurance.faqoflam.net;

/**
 * A track in the audio cache: its state, the name of its file and where playback got to.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean stored;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
