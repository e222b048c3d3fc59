package velsazo.insurance.faqoflam.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static volatile AudioService running;
    private volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
            service.playlist = loaded;
        }
    }

    public static void onPlaylistExpanded(Playlist before) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
