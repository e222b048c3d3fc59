/*
 * Holds an ordered list of tracks with a current index, repeat and shuffle modes and feed details,
 * and decides how the index moves on previous, next and completion. Three nested helpers create
 * playlists: PlaylistBuilder copies tracks straight from resource arrays, PlaylistExpander does
 * the same but replaces each podcast entry with the episodes of its fetched feed, and PlaylistFile
 * saves a playlist as JSON and reads it back. The current index is either -1 or a valid position;
 * setCurrentIndex enforces this, and next and previous keep it. The playback service reads and
 * moves the index and mirrors its own state into playerState.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track and the repeat and shuffle modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared along with name by isSamePlaylist; the playback service also uses it as the class
     * name of the screen that owns the playlist.
     */
    public String id;
    /** The key, such as "Audio498340/playlist_1"; its first part is the asset folder. */
    public String name;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by the playback service in setState, setPlaylist and adopt; the playlist itself
     * never changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // What a podcast feed tells of itself.
    public String author;
    public String subtitle;
    public String description;
    public String artwork;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 when no track is current; otherwise a valid index into items.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // indexOf must be above 0, so text has to come before the first slash:
        // "Audio498340/playlist_1" gives folder "Audio498340", while "/x" or a name without a
        // slash leaves the folder null.
        if (name != null && name.indexOf('/') > 0) {
            folder = name.substring(0, name.indexOf('/'));
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index outside 0 to size-1, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values, such as an index saved for a longer list, become -1 rather than
        // failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The cache key of a row: its uri. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist of the same screen, whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two instances match when id and name are equal, with null matching null; the tracks are
        // not compared, so a reloaded copy with different tracks still matches.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by matchesTrack, not by reference, so an item from another instance of the
            // playlist is found; the first match wins.
            if (items.get(i).matchesTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track; from the first, to the last when all tracks repeat. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From index 0 or -1, repeat-all wraps to the last track and otherwise the index stays at
        // 0: with 3 tracks and repeat-all, 0 goes to 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. A finished track plays again when one track repeats; after the
     * last track the list starts over when all tracks repeat, and otherwise no track is current.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // A completed track with repeat-one keeps its index; a manual next ignores repeat-one and
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // From -1 the index moves to 0. At the last of 3 tracks (index 2), repeat-all gives 0, a
        // completed track gives -1, and a manual next without repeat-all stays at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED) {
            currentIndex = -1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The items are reordered in place, and the current item is then found again by equals, so
        // currentIndex follows it to its new position.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Playlists hold their tracks in memory, so there is nothing left to load. */
    public static void ensureLoaded() {
    }

    /** A playlist with a podcast feed among its tracks is expanded by its manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only pairs present in both arrays are checked; a single PODCAST type makes the whole
        // playlist expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        // Null-safe equality: two nulls are equal, and a null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a screen's playlist from its resource arrays, on the screen's own thread.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            // The files array sets the count; the title, description and type arrays need at least
            // as many entries, or the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(titleArray[i], descriptionArray[i], fileArray[i], AudioItem.TrackType.fromName(typeArray[i])));
            }
            return this;
        }

        public Playlist build() {
            // Each build makes a new Playlist with its own copy of the item list, though the
            // AudioItem objects in it are shared.
            Playlist playlist = new Playlist(id, name);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays on a manager's worker thread, fetching each
     * podcast feed and putting its episodes in its place.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks starts, RUNNING while it works, then DONE, or CANCELLED after
         * cancel().
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String author;
        public String subtitle;
        public String description;
        public String artwork;
        private final Playlist playlist;
        /**
         * volatile because cancel() and the getters may run on other threads than the one adding
         * tracks.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** A feed that can't be read is left out; the other tracks stay. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // The cancel flag is checked before each entry, so a cancel stops the expansion
            // between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            finish(State.DONE);
            return this;
        }

        private synchronized void finish(State end) {
            // Synchronized with cancel(), so a cancel is never overwritten by DONE, and build()
            // then returns null.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing, prefixed tags keep their full names, which is why
                // "itunes:image" and "itunes:author" are matched as plain strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);
                // Non-null while inside an item element; tags seen outside one describe the feed
                // itself.
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Each episode starts with an empty title and description, no uri and
                            // the FILE type.
                            episode = new AudioItem("", "", null, AudioItem.TrackType.FILE);
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("title".equals(tag) && episode != null) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            if (episode != null) {
                                episode.description = parser.nextText();
                            } else {
                                description = parser.nextText();
                            }
                        } else if ("itunes:author".equals(tag)) {
                            if (episode != null) {
                                episode.artist = parser.nextText();
                            } else {
                                author = parser.nextText();
                            }
                        } else if ("itunes:subtitle".equals(tag) && episode == null) {
                            subtitle = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An episode without an enclosure url is dropped.
                        if (episode != null && episode.uri != null) {
                            playlist.items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist; null until the tracks were added. */
        public Playlist build() {
            // Returns null when the state is not DONE, which includes a cancelled run.
            if (state != State.DONE) {
                return null;
            }
            // The feed details are copied at build time; when several feeds are present, a later
            // feed's value replaces an earlier one's.
            playlist.author = author;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and the read loop sees it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch at which the file was saved, filled in by load().
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Parsed by load() and read by createPlaylist(), which needs a successful load() first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory and decoded as UTF-8; a cancel stops the
                // reading early.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                end(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                end(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                // JSONObject.put with a null value removes the key, so null ids, names and feed
                // details are left out of the file; createPlaylist reads them back as null through
                // optString.
                String text = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("author", playlist.author).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("items", tracks).toString();
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        private synchronized void end(LoadState end) {
            // A CANCELLED state is never replaced by the outcome.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        /** The playlist that was read. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                // An unknown mode name throws IllegalArgumentException, which is reported as an
                // IOException, like a JSON error.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.author = json.optString("author", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    loaded.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                // Set after the items are added, so the saved index is checked against the real
                // track count and becomes -1 if it is out of range.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
