/*
 * Writes the map that AudioCacheService holds under a file name back to that same app-private
 * file. It runs as a foreground service, so a notification shows while it writes. It reports SAVED
 * or ERROR by a local broadcast that carries the file name.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "velsazo.insurance.faqoflam.net.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started in the foreground shows the cache's notification while it works. */
    static void startInForeground(Service service) {
        // Uses the audio_cache channel and the stock download-done icon; AudioCacheUpdater calls
        // this too, so both services show under the same notification id.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startInForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                // A name with no registered map becomes an IOException, so it ends in the same
                // ERROR broadcast as a failed write.
                throw new IOException("No cache map for " + fileName);
            }
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("velsazo.insurance.faqoflam.net.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // Passing true also removes the notification, and this runs only after the broadcast has
        // been sent.
        stopForeground(true);
    }
}
