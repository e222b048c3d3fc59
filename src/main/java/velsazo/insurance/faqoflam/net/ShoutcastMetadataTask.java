/*
 * Fetches the status page at the stream's host on an AsyncTask worker and parses it with parse.
 * The error code is kept in a field for onPostExecute. There, a failure calls onError with the
 * stream uri and the code, then onResult with ShoutcastInfo.empty(). So the callback always
 * receives an info object, real or empty.
 */
package velsazo.insurance.faqoflam.net;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html: current listeners,
 * status, peak, maximum and unique listeners, bitrate and song title, comma separated.
 */
public class ShoutcastMetadataTask extends TrackInfoLoader<String, ShoutcastInfo> {
    /** The server answered, but not with a status line. */
    public static final int ERROR_BAD_ANSWER = -1;
    /** The server could not be reached. */
    public static final int ERROR_NETWORK = -2;
    /** The server refused the status page. */
    public static final int ERROR_HTTP = -3;

    public interface ResultCallback {
        void onResult(ShoutcastInfo info);

        /** The stream's uri and why its status could not be read. */
        void onError(String uri, int code);
    }

    private final ResultCallback callback;
    private String uri;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private int error;

    public ShoutcastMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200 counts as ERROR_HTTP, and no body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel stops the read early. AsyncTask then calls onCancelled instead of
                // onPostExecute, so a partial page is not reported.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                in.close();
                ShoutcastInfo info = parse(page.toString("UTF-8"));
                if (info == null) {
                    error = ERROR_BAD_ANSWER;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed url, since MalformedURLException is an IOException.
            error = ERROR_NETWORK;
            return null;
        }
    }

    static ShoutcastInfo parse(String page) {
        // Tags are stripped and the split keeps at most 7 fields, so commas in the title stay in
        // the last one. For example, <body>3,1,10,100,2,128,Song, Part 2</body> gives 3 current,
        // status 1, peak 10, max 100, unique 2, bitrate 128, title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line, which onPostExecute reports
        // as ERROR_BAD_ANSWER.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** After an error the item is shown without stream information. */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(uri, error);
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }
}
