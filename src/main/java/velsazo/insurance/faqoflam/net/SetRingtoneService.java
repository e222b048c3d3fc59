/*
 * Handles one intent on the IntentService worker thread. It opens the track from an asset, the
 * audio cache or its url, then creates a media-store entry flagged for the chosen sound type. It
 * copies the bytes into that entry and sets it as the system default for the type. On Android Q
 * and later the media store creates the file under a relative path. Earlier versions write to the
 * public directory and record the absolute path. Either way, a local broadcast with action PREFIX
 * + RINGTONE_SET or PREFIX + ERROR reports the outcome.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to public storage, adds it to the media store and makes it the default
 * ringtone, notification sound or alarm.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "velsazo.insurance.faqoflam.net.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All extras use PREFIX + name as their key, and the result actions are built the same
        // way.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification is treated as a ringtone for the folder and
        // flags.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // The file name comes from the track uri's last segment, e.g. a/b/tune.mp3 gives
            // tune.mp3.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = open(item, folder);
            // The public folder matches the type, so the sound shows up in the matching system
            // picker.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            // Exactly one of the three flags is true, matching the chosen type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the media store refuses the entry, and then there is no
                // stream to write to.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is not checked; if the folder is missing, the
                // FileOutputStream below throws.
                dir.mkdirs();
                File target = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            // Only the Q branch can leave out null; the error goes to the catch below, which
            // reports ERROR.
            if (out == null) {
                in.close();
                throw new IOException("The media store did not take " + fileName);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the input.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The default is set only after the whole copy has finished, so it never points at a
            // partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        // The category lets receivers whose filter lists CATEGORY_DEFAULT match the broadcast.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** An asset of the playlist's folder, a cached file, or the track's url. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset sits below the folder when one is given, e.g. folder "sounds" and uri
            // "a.mp3" open sounds/a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached file is used only if the cache marks it stored and it still exists on disk;
        // otherwise the track is downloaded from its url.
        if (cache != null && cache.getItem(item.uri).stored && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }
}
