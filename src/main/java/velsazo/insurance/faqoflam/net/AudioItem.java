/*
 * Holds one track's metadata and converts it to and from JSON and a Parcel; the type decides
 * whether a track can be cached and whether it is live. Tracks are matched by type, uri and title
 * only, ignoring description, artist, album and year.
 */
package velsazo.insurance.faqoflam.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: an asset clip, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track of the *_track_types arrays is: an asset of the app, a remote file, a live
     * stream, or a podcast feed that expands into its episodes.
     */
    public enum TrackType {
        ASSET, FILE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with a fixed locale, so " live " gives LIVE even where the
            // default locale would upper-case "i" to a dotted I; an unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache; assets and live streams can't. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** A remote track has a uri that others can open. */
    public boolean isRemote() {
        // Only ASSET counts as local; FILE, LIVE and PODCAST all count as remote.
        return type != TrackType.ASSET;
    }

    public boolean matchesTrack(AudioItem other) {
        // Two distinct objects match when type, uri and title agree; a null other never matches.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while one null and one track do not.
        return a == b || (a != null && a.matchesTrack(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("description", description).put("uri", uri)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing title or description becomes an empty string through optString, while a
        // missing uri or type throws JSONException.
        AudioItem item = new AudioItem(json.optString("title"), json.optString("description"), json.getString("uri"),
                TrackType.valueOf(json.getString("type")));
        // toJson drops null fields, because JSONObject.put with null removes the key, and the null
        // fallback here brings them back as null rather than "".
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Strings must be read in the order writeToParcel wrote them; type is written last, so
            // it is passed as null here and set after the three optional strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
