/*
 * Receives a track's tags from RemoteTrackInfoTask's onPostExecute, on the main thread.
 */
package velsazo.insurance.faqoflam.net;

/**
 * Receives a track's tags, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
