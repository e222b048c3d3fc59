/*
 * Runs on an AsyncTask worker: it opens the url with a MediaMetadataRetriever, reads artist, album
 * and year, and always releases the retriever. The callback then gets the result on the main
 * thread, or null when the source could not be opened or read.
 */
package velsazo.insurance.faqoflam.net;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map overload is the one that takes a network url; the map holds the request
            // headers, and none are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after read has built its result, so releasing cannot drop tags already taken.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * extractMetadata returns null for a tag the track lacks, so any TrackInfo field may be null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failing release is ignored, so it cannot replace the tags or the null result on
            // the way out.
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
