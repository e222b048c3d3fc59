/*
 * Keeps one record per key (stored flag, file name, state, progress) in a concurrent map. A record
 * is created on its first write, and state changes are reported to an optional listener. Reads
 * never create records: unknown keys yield NONE or an empty item. The map is serialised to and
 * from one JSON object in app-private storage, with bare file names that are resolved against the
 * audio directory on demand.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks, by their uri, and where their files are. Saved as JSON in the app's files.
 */
public class AudioCacheMap {
    /** Told when a cached file was deleted, or could not be. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean successful);
    }

    /** Stands for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheApi.Listener statusListener;
    volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Every setter and load go through this get-or-create, so writing any field of an unknown key
     * registers that key, and contains and isDownloaded then report it true.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        // The volatile field is read once into a local, so a concurrent reset to null between the
        // check and the call can't throw.
        AudioCacheApi.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStored(String key, boolean stored) {
        item(key).stored = stored;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public boolean contains(String key) {
        // Null is answered false here because ConcurrentHashMap rejects null keys.
        return key != null && items.containsKey(key);
    }

    /** True once the key has been through the downloader, whatever its state now. */
    public boolean isDownloaded(String key) {
        return contains(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of a key's file, or of a file name that an item holds. */
    public String getFilePath(String keyOrFileName) {
        // A known key is swapped for its stored file name, and anything else is treated as a file
        // name itself; for example, a key holding "1a2b_a.mp3" gives <dir>/1a2b_a.mp3, and "b.mp3"
        // that is not a key gives <dir>/b.mp3. A null or empty name yields "" rather than the bare
        // directory.
        String name = contains(keyOrFileName) ? items.get(keyOrFileName).fileName : keyOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    public void setFilePath(String key, String path) {
        // Only the last path segment is kept, so a path from generatePath comes back the same
        // through getFilePath as long as the directory does not change.
        item(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory named after the uri, unique to it. */
    public String generatePath(String fromUri) {
        // The hex hash of the whole uri keeps apart uris whose guessed file names match, such as
        // two hosts that both end in /episode.mp3.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The app's own folder on external storage, which needs no permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/velsazo.insurance.faqoflam.net/files/audio").getPath();
    }

    /** Adds the other map's items; where both have a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll shares the other map's CacheItem objects rather than copying them, so later
        // setter writes through either map change the same records.
        items.putAll(other.items);
    }

    /** Reads a map from the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, and this passes
        // through unwrapped so callers can tell it apart from parse errors.
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map starts with no delete callback and no listener.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                item.stored = entry.getBoolean("stored");
                item.fileName = entry.getString("fileName");
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // a missing field, is rethrown as an IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    void save(Context context, String fileName) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // Iteration over a ConcurrentHashMap is weakly consistent, so items changed during a
            // save may or may not be written.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Writes the same four fields that load reads, with the state stored as its enum
                // name.
                json.put(entry.getKey(), new JSONObject().put("stored", item.stored).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
