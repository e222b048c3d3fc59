/*
 * Records a finished download for a key and saves the map. It uses the map registered under the
 * file name, or else loads it from disk, or else starts an empty one when no file exists, and it
 * registers whichever it got so later callers share it. It then sets the key's file name, stored
 * flag and DOWNLOADED state, which notifies any listener. Finally it saves the map and broadcasts
 * SAVED or ERROR.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache map it was made for, when that map is not the current
 * one, and saves that map.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "velsazo.insurance.faqoflam.net.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here, so the first finished download creates
                    // the map.
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerCacheMap(fileName, map);
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setStored(key, true);
            // Status is set last, so a listener told of DOWNLOADED already sees the stored flag
            // and the file name.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("velsazo.insurance.faqoflam.net.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, so receivers get the key, path and file name back
        // unchanged.
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        stopForeground(true);
    }
}
