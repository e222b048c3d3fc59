/*
 * Reads the cache map saved in the named app file on the IntentService worker thread and hands it
 * to AudioCacheService under that same name. It then announces the outcome with a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The file name and the merge-and-delete
 * flag are echoed in that broadcast, so a receiver can tell which load finished and what it was
 * asked to do with the map.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from the app's files and registers it under its file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "velsazo.insurance.faqoflam.net.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "velsazo.insurance.faqoflam.net.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("velsazo.insurance.faqoflam.net.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the starting intent did not set the flag.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
