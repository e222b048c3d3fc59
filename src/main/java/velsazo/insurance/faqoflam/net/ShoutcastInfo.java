/*
 * Holds the fields parsed from a live stream server's status page. One shared instance stands for
 * no information, so callers test for it by identity with empty().
 */
package velsazo.insurance.faqoflam.net;

/**
 * What a live stream's server tells of it on its status page.
 */
public class ShoutcastInfo {
    /**
     * Never filled in by the parser, which always builds a new instance, so it stays all zeros.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty, so getSongTitle never returns null, not even for the empty instance.
     */
    String songTitle = "";

    /** Stands for no information: compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
