package velsazo.insurance.faqoflam.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that maintains maps of cached audio items.
 *
 * It downloads items into the cache, and loads the cache from storage and saves it to storage.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Progress updates are posted under the same notification id that download() passes to
     * startForeground, so each update replaces the foreground notification instead of adding a
     * second one.
     */
    private NotificationManager notificationManager;

    /** The broadcast manager used to launch Intents. */
    LocalBroadcastManager localBroadcastManager;

    /** The file name of the currently active cache map. */
    private String currentFileName = "";

    /** The name of the file currently being saved. */
    private String savingFileName;

    /** The name of the file currently being loaded. */
    private String loadingFileName;

    /** A pending request to load a cache. */
    private String pendingFileName = "";

    /** The number of currently active downloads. */
    private int activeDownloads;

    /** The set of keys corresponding to pending downloads. */
    private Set<String> pendingDownloads;

    /** The time of the last change to the cache. */
    private long lastChangeTime;

    /** The time of the last save of the cache to storage. */
    private long lastSaveTime;

    /** The time the running save started; changes after it are not in that save. */
    private long saveStartTime;

    /** The builder for notifications. */
    private NotificationCompat.Builder notificationBuilder;

    /** The listener for changes to the state of cached items. */
    private Listener listener;

    /** The receiver used to monitor download progress. */
    private FileDownloaderReceiver downloaderReceiver;

    /** The receiver used to monitor progress of cache saves. */
    private AudioCacheSaverReceiver saverReceiver;

    /** The receiver used to monitor progress of loading the cache. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** The receiver used to monitor progress of updating the cache after download. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** The callback used to send notifications for file deletion requests */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Every map made or adopted by this service gets this callback, so a delete result from
        // any map reaches the UI as a DELETED or ERROR broadcast.
        @Override
        public void onDeleted(String key, String path, boolean successful) {
            if (successful)
                sendDeleted(key, path);
            else
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /** The map of cached items. */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /** The listener for changes to the cache map. */
    private Listener statusListener = new Listener() {
        // Each status change moves lastChangeTime forward, which makes isDirty() true, so the next
        // saveCurrent() writes the map. The local broadcast goes out before the optional listener
        // is called.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // re-broadcast
            Intent intent = new Intent();
            intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("velsazo.insurance.faqoflam.net.extra.STATUS", status.name());
            intent.putExtra("velsazo.insurance.faqoflam.net.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /** The map of AudioCacheMap items. */
    private static Map<String,AudioCacheMap> cacheMaps;

    // public static methods ------

    /**
     * Registers a cache map on a key.
     *
     * @param key the key to register
     * @param map the audio map to register
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the entry for the key. The static
        // registry is created on first use and outlives any one service instance, so a map can be
        // found again by its file name.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns a cache map for a key.
     *
     * @param key the key to return
     * @return the cache map
     */
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, and also before any map has been registered.
        if (key == null || key.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    /**
     * Saves the current state of the active cache map to storage.
     */
    private void saveCurrent() {
        // Nothing is written unless the map changed after the last confirmed save. lastSaveTime is
        // only set when the saver reports SAVED.
        if (isDirty()) {
            long changeTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Marks a cache file so that it is not loaded again for merging.
     *
     * @param context the current context
     * @param fileName the filename to be marked
     */
    private static void markNotFound(Context context, String fileName) {
        // Writes to the same preferences file and the same "notfound_" key prefix that requestLoad
        // reads, so a marked file is never requested for merging again. apply() writes
        // asynchronously. A null or empty name writes nothing.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences
                    = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String markerName = "notfound_" + fileName;
                    editor.putBoolean(markerName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a cache maps saver to save the cache to storage.
     *
     * @param fileName the file name to save the cache to
     * @param cacheMap the cache map to be the source of the save
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Only one save per file name runs at a time. A request for the name in savingFileName is
        // dropped until SAVED, CANCELLED or ERROR clears it. The saver is started with only the
        // file name as an extra, so the map is registered under that name first.
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                saverIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later, a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Sets the current cache map for a given key.
     *
     * @param key the key to selected as current
     * @param loadIfAbsent if true and a cache map is already registered for the key, the current map is merged into it
     */
    private void setCurrent(String key, boolean loadIfAbsent) {
        // If no map is registered for the key, a new empty map becomes current and the loader
        // fills it from storage. Otherwise the registered map is adopted, and the callbacks are
        // attached again because it may have been created without them.
        AudioCacheMap theMap = getCacheMap(key);
        if (theMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(key, cacheMap);
            startLoader(key);
        }
        else {
            theMap.deleteCallback = deleteCallback;
            theMap.statusListener = statusListener;
            if (loadIfAbsent) {
                // Merging runs only when the two maps are distinct objects, so a map is never
                // merged into itself.
                if (cacheMap != null && theMap != cacheMap)
                    theMap.mergeFrom(cacheMap);
            }
            cacheMap = theMap;
        }
        // The loader's LOADED result is accepted only for currentFileName, so this must equal the
        // key just passed to startLoader.
        currentFileName = key;
    }

    /**
     * Returns true if the cache has changed since the last save.
     *
     * @return true if the cache is dirty
     */
    private boolean isDirty() {
        // Both values are wall-clock milliseconds, and equal values count as clean. For example, a
        // change at 5000 and a save at 5000 gives false, while a change at 5001 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the builder used to create notifications.
     *
     * @return the notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change the same builder. The channel id must
        // match the channel created in onCreate. setOnlyAlertOnce keeps repeated progress updates
        // from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void addPending(String key) {
        // The receivers set the set to null once it empties, so it is recreated here. Adding a key
        // twice keeps one entry.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // protected methods ------

    /**
     * Sends an error message to the active UI.
     */
    final void sendError() {
        // The FILE extra is empty because this error is not tied to one cache file.
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a cache map loader to load the cache from storage.
     *
     * @param fileName the file name to load the cache from
     */
    final void startLoader(String fileName) {
        // Only one load per file name runs at a time. A repeat request for loadingFileName is
        // dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears it. Starting
        // the load also clears a matching queued request in pendingFileName.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    // AudioCacheApi ------

    /**
     * Sets the progress of a cache item.
     *
     * @param key the key of the item
     * @param progress the progress to set
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Sets the state of a cache item.
     *
     * @param key the key whose state to set
     * @param status the state to set
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Sends a "downloaded" message to the active UI.
     *
     * @param fromUri the source URI
     * @param toPath the destination path
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets whether a cache item is stored.
     *
     * @param key the key whose state to set
     * @param value the status to set
     */
    public final void setItemStored(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setStored(key, value);
    }

    /**
     * Downloads a file into the cache.
     *
     * @param fromUri the file to download
     * @param overwrite if true, force a network download even if cached
     * @param autoplay if true, indicates that player should start playing when done
     * @param autoplayIntent the intent sent to start playing, or null
     * @return true if the file is already pending, already cached or its download was started
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the notification and the counter, so a duplicate request changes
        // neither.
        if (isPending(fromUri))
            return true;

        // show notification to user
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter rises here. downloadEnded lowers it on DOWNLOADED, CANCELLED or ERROR, or
        // below when the request starts no download, and at zero the notification is removed.
        activeDownloads++;
        // Uses the same id as the progress notifications, so later updates replace this one.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry is reused only while its file still exists on disk. If the file is
            // gone, a new download starts.
            if (!overwrite && cacheMap.contains(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // set status to indicate already in cache
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
                    intent.putExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    startAutoplay(autoplay, autoplayIntent);
                    downloadEnded();
                    return true;
                }
            }
            // When downloads are not allowed, no status is changed and the method returns false.
            if (CacheSettings.isDownloadAllowed()) {
                // set the status for the item to queued
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // do the download
                File cacheDir = new File(cacheMap.getDirectory());
                // The mkdirs() result is ignored. The call only makes sure the directory exists
                // before the downloader writes into it.
                cacheDir.mkdirs();
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
                // The path is read back from the map after being stored, so the downloader gets
                // exactly the path the map holds.
                toPath = cacheMap.getFilePath(fromUri);
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH", toPath);
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", autoplay);
                // The current cache name goes with the request. Replies carry it back so
                // FileDownloaderReceiver can tell whether a result belongs to the current cache or
                // to another one.
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("velsazo.insurance.faqoflam.net.extra.OVERWRITE", false);
                ArrayList<String> mimeList = new ArrayList<>();
                mimeList.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "velsazo.insurance.faqoflam.net.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeList);
                startService(downloadIntent);

                // The key is marked pending only after the downloader is started. The isPending
                // check at the top then drops repeat requests until a result arrives.
                addPending(fromUri);

                return true;
            }
        }
        downloadEnded();
        return false;
    }

    /**
     * Lowers the counter when a request ends: a result for a pending download, or a request that
     * started none. The clamp keeps an extra result from pushing the counter below zero. At zero
     * the map is saved before the foreground notification is removed, so the batch's changes are
     * written once all downloads are done.
     */
    private void downloadEnded() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /** Sends the intent that starts playing a downloaded track, when autoplay was asked for. */
    private static void startAutoplay(boolean autoplay, PendingIntent autoplayIntent) {
        if (autoplay && autoplayIntent != null) {
            try {
                // A PendingIntent that has been cancelled throws here. That is ignored, so the
                // downloaded state is still reported.
                autoplayIntent.send();   // so activity starts
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * Sends a "deleted" message to the active UI.
     *
     * @param fromUri the source URI
     * @param toPath the destination path
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Requests a cache file to be loaded and merged into the current cache.
     *
     * @param key the key to load from the cache
     */
    public final void requestLoad(String key) {
        // Files marked in preferences as not found or already merged are skipped. The current file
        // is never merged into itself. The loader is told to merge and delete, and its result is
        // handled in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
        if (key.length() > 0) {
            boolean foundMarker = false;
            if (key.length() > 0) {
                SharedPreferences sharedPreferences
                        = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String markerName = "notfound_" + key;
                    foundMarker = sharedPreferences.getBoolean(markerName, false);
                    // a marked file was already merged or not found, so it is not loaded again
                }
            }
            if (!foundMarker && ! key.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", key);
                loaderIntent.putExtra("velsazo.insurance.faqoflam.net.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Sends an error message to the UI.
     *
     * @param fileName the filename that caused the error
     * @param errorMessage the error message
     */
    final void sendErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Selects the key for the current cache.
     *
     * @param key the key to selected as current
     */
    public final void selectCacheFile(String key) {
        // Selecting the current key does nothing. When no name is current yet, the registered map
        // for the key is adopted and the unnamed map is merged into it, so items collected before
        // any file was selected are kept.
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrent(key, true);
                    return;
                }
                // The outgoing map is registered under its old name before it is saved, so the
                // saver can find it and a later selection of that name gets it back from memory.
                registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            // No merge here, so the old and new caches stay separate.
            setCurrent(key, false);
        }
    }

    /**
     * Returns true if a key is pending download.
     *
     * @param key the key to check
     * @return true if key is pending
     */
    final boolean isPending(String key) {
        // Safe with a null key and with no pending downloads.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads a file into the cache without overwriting and without autoplay.
     *
     * @param fromUri the file to download
     * @return true if the file is already pending, already cached or its download was started
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels a queued or running download.
     *
     * @param fromUri the key of the item to cancel
     */
    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item is cancelled, and the request goes to FileDownloader
        // as a CANCEL action. The status changes only when the downloader broadcasts CANCELLED.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState currentState = cacheMap.getStatus(fromUri);
            if (currentState == CacheItem.CacheState.QUEUED
                    || currentState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "velsazo.insurance.faqoflam.net.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("velsazo.insurance.faqoflam.net.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a stored item.
     *
     * @param key the key to delete
     * @return true if the item is in the cache and its deletion was handled
     */
    public final boolean deleteItem(final String key) {
        // Returns false for a null or empty key, when downloads are not allowed, and when the key
        // is not in the map.
        if (cacheMap == null || key == null || key.length() == 0)
            return false;

        if (!CacheSettings.isDownloadAllowed())
            return false;

        if (!cacheMap.contains(key))
            return false;

        final String path = cacheMap.getFilePath(key);
        // An entry with no path has no file to delete, so it counts as handled and is left
        // unchanged.
        if (path == null || path.length() == 0)
            return true;

        File file = new File(path);
        if (file.exists()) {
            // The file is deleted off the caller's thread. Stored state and status change only
            // after a successful delete, and a failure is reported with the path.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onDeleted(boolean successful) {
                    if (successful) {
                        cacheMap.setStored(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        sendDeleted(key, path);
                    }
                    else {
                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
            return true;
        }
        else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setStored(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns the cache map item with a specified key.
     *
     * @param key the key to return
     * @return the item found for the specified key, or empty and not found
     */
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() when there is no map, never null.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Returns true if the cache item has been downloaded.
     *
     * @param key the key to return
     * @return true is the item was previously downloaded or false otherwise
     */
    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        else
            return false;
    }


    /**
     * Returns true if the cache contains an item for a certain key.
     *
     * @param key the key to check
     * @return true if the key is in the map
     */
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        else
            return false;
    }

    /**
     * Returns the destination file path for a cache item.
     *
     * @param key the key to look up
     * @return the file path, or empty if there is no cache map
     */
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        else
            return "";
    }

    /**
     * Send a message to the UI indicating the cache has been loaded.
     *
     * @param fileName the filename of the loaded cache
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a message to the UI indicating that loading or saving a cache has been cancelled.
     *
     * @param fileName the filename of the cache
     */
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // AudioCacheUpdaterReceiver ------

    /**
     * A broadcast receiver to monitor the progress of updating a cache map after a download for it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for downloads that belonged to a cache other than the current one. Each
         * outcome for a pending key removes it from the pending set and lowers the download
         * counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.PATH");
                    startAutoplay(intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT"));
                    // fire off broadcast to the current UI
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(key, path);
                        downloadEnded();
                    }
                    else {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        downloadEnded();
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        downloadEnded();
                    }
                }
            }
        }
    }
    /**
     * A reply counts as current when the cache name sent with the download request equals
     * currentFileName. After the user has switched caches, results for the old cache no longer
     * match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String associatedFile = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentCache = associatedFile != null && associatedFile.equals(currentFileName);
            if ("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isForCurrentCache || cacheMap.isDownloaded(fromUri)) {
                            String toPath = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH");
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                            // Marking the key pending here also tracks downloads that did not
                            // start through download().
                            addPending(fromUri);

                            // re-broadcast to UI
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.DOWNLOADING");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI", fromUri);
                            broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            // The branch is a separate if, but the actions are distinct, so at most one branch
            // runs for each broadcast.
            if ("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // set status
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isForCurrentCache || cacheMap.isDownloaded(fromUri)) {
                            String toPath = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH");
                            cacheMap.setStored(fromUri, true);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            startAutoplay(intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false),
                                    (PendingIntent) intent.getParcelableExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT"));
                            // Computed before the key is removed from the pending set, because the
                            // removal would make isPending(fromUri) false.
                            boolean isPending = isForCurrentCache || isPending(fromUri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // re-broadcast to UI
                            sendDownloaded(fromUri, toPath);

                            if (isPending) {
                                downloadEnded();
                            }
                        }
                        // if this was downloaded for a different cache, trigger an Updater to set info to
                        // appropriate map
                        if (!isForCurrentCache) {
                            String toPath = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH");
                            if (associatedFile != null && !associatedFile.isEmpty()
                                    && fromUri != null && !fromUri.isEmpty()
                                    && toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent(
                                        "velsazo.insurance.faqoflam.net.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                    updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("velsazo.insurance.faqoflam.net.extra.AUDIO_CACHE_FILENAME",
                                        associatedFile);
                                updaterIntent.putExtra("velsazo.insurance.faqoflam.net.extra.KEY", fromUri);
                                updaterIntent.putExtra("velsazo.insurance.faqoflam.net.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.isDownloaded(fromUri)) {
                        long progress = intent.getLongExtra("velsazo.insurance.faqoflam.net.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("velsazo.insurance.faqoflam.net.extra.TOTAL_BYTES", 0L);
                        // get filename
                        String filePath = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.TO_PATH");
                        // Keeps the last path segment, using '/' first and then '\\'. For example,
                        // "/data/cache/a1.mp3" gives "a1.mp3". A path with no separator is used
                        // whole, and a null path gives an empty text.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int pos = fileName.lastIndexOf('/');
                            if (pos < 0)
                                pos = fileName.lastIndexOf('\\');
                            if (pos >= 0) {
                                pos += 1;
                                fileName = fileName.substring(pos);
                            }
                        }
                        // show the notification
                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // set status
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.isDownloaded(fromUri)) {
                        // The status is set before the pending bookkeeping, so the UI sees
                        // CANCELLED even when the key was not pending.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isForCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            downloadEnded();
                        }
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.ERROR".equals(action)) {
                // set status
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCache || cacheMap.isDownloaded(fromUri)) {
                        // The status is set to ERROR before the UI is told. A missing or empty
                        // message falls back to the generic error broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            sendErrorMessage(fromUri, errorMessage);
                        else
                            sendError();
                        if (isForCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            downloadEnded();
                        }
                    }
                }
            }
        }
    }

    // AudioCacheLoaderReceiver ------

    /**
     * A broadcast receiver to monitor the progress of loading cache data from storage.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles results for two kinds of load. A plain load fills the current cache. A
         * merge-and-delete load, started by requestLoad, folds another cache file into the current
         * one and then removes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.MERGE_AND_DELETE", false)) {
                        boolean foundCache = false;
                        // The current map is merged into the freshly loaded map, which then
                        // becomes current under the current name. The result holds the entries of
                        // both.
                        if (fileName != null && fileName.length() > 0
                                && ! fileName.equals(currentFileName)) {
                            // if an existing audio cache can be found for the fileName,
                            // merge and discard the loaded cache
                            AudioCacheMap theCacheMap = getCacheMap(fileName);
                            if (theCacheMap != null) {
                                foundCache = true;
                                if (theCacheMap != null) {
                                    theCacheMap.deleteCallback = deleteCallback;
                                    theCacheMap.statusListener = statusListener;
                                    if (theCacheMap != cacheMap && cacheMap != null)
                                        theCacheMap.mergeFrom(cacheMap);
                                    cacheMap = theCacheMap;
                                    // Registered under the current name so a later save or
                                    // selection finds the merged map.
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // delete the freshly-loaded
                                File tempFile = getFileStreamPath(fileName);
                                String path = tempFile.getAbsolutePath();
                                if (tempFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean successful) {
                                            // ignore
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);

                                // then delete the map itself - we no longer need it in memory
                                if (fileName != null && fileName.length() > 0) {
                                    // Only the registry entry under the merged file's name goes.
                                    // The map itself stays current under currentFileName.
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }
                            }
                        }
                        // the merged map is now current, so report it as changed and loaded
                        if (foundCache) {

                            // Counts the merge as a change, so the next saveCurrent writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                        return;
                    }
                    else {
                        // A result for a file that is no longer current is ignored. setCurrent
                        // with merge adopts the loaded map and keeps anything added to the interim
                        // map while the load ran.
                        if (fileName.equals(currentFileName)) {
                            setCurrent(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            // Cleared last, so the same file can be loaded again.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                // Only the load currently in flight is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                // A missing merge source is only marked, so it is not requested again, and the UI
                // is not told. A missing plain load is reported as an error.
                if (intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.MERGE_AND_DELETE", false)) {
                    // set a marker in shared preferences so that the file is not requested for merging again
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                // Errors from merge loads are silent. Only the load in flight reports an error.
                if (!intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Results are accepted only for savingFileName. Whatever the outcome, the save slot is freed
     * and a queued load in pendingFileName starts, so a load never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Makes isDirty() false unless a status changed after the save started.
                    lastSaveTime = saveStartTime;
                    // re-broadcast to UI
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("velsazo.insurance.faqoflam.net.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("velsazo.insurance.faqoflam.net.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Service ------

    @Override
    public void onCreate() {
        // Creating a channel that already exists is allowed, so this runs on every onCreate. The
        // id must match the one the notification builder uses.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel as necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map. This covers a null map and the
        // AudioCacheMap.EMPTY sentinel.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = statusListener;

        // have service listen for download updates (may be invoked when not bound to any activity)
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("velsazo.insurance.faqoflam.net.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }

        // and monitor saves, loads and updates of the caches
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starts with no save in flight, so the first startSaver is not dropped as a
                // duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result arrives while the service is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // Maps stay in the static registry after the service is gone, so their callbacks into this
        // service are detached here.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent. The
        // START action only keeps the service started.
        final String action = intent.getAction();
        if (!action.equals("velsazo.insurance.faqoflam.net.AudioCache.action.START")) {
            if (action.equals("velsazo.insurance.faqoflam.net.AudioCache.action.SAVE_CACHE")) {
                // save the current or specified cache to storage first
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                // Falls back to the current cache name. If both are empty, startSaver ignores the
                // request.
                if (key == null || key.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0)
                        key = currentFileName;
                }
                boolean ifChanged = intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, an unchanged cache is not written.
                if (!ifChanged || isDirty())
                    saveFile(key);
            }
            else if (action.equals("velsazo.insurance.faqoflam.net.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FILENAME");
                if (key == null || key.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0)
                        key = currentFileName;
                }
                startLoader(key);
            }
            else if (action.equals("velsazo.insurance.faqoflam.net.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("velsazo.insurance.faqoflam.net.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("velsazo.insurance.faqoflam.net.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("velsazo.insurance.faqoflam.net.extra.FROM_URI");
                deleteItem(key);
            }
        }
        // The service is not recreated after being killed unless start requests are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder for this service.
        return new ServiceBinder<>(this);
    }

    // Returning true requests onRebind for later clients.
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later clients get onRebind instead of onBind.
        return true;
    }
}
