/*
 * Holds a track's artist, album and year as text; RemoteTrackInfoTask.read leaves a field null
 * when the track has no such tag.
 */
package velsazo.insurance.faqoflam.net;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
