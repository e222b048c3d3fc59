/*
 * Plays one shared playlist from a started, bindable service, using a fresh platform MediaPlayer
 * for each track and reporting every change through local broadcasts. Screens send PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents to onStartCommand. play() then builds a player, picks its source
 * and prepares it asynchronously, and onPrepared, onCompletion and onError carry playback on to
 * the next track or to a stop. A playlist that a screen asked for arrives later from a manager's
 * worker thread through onPlaylistLoaded, which hands it to the main thread, where onStartCommand
 * and the rest of the service's state changes also run. setState keeps the playlist's playerState,
 * the foreground notification and the STATE_CHANGED broadcast in step.
 */
package velsazo.insurance.faqoflam.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the audio screens' playlists with the platform MediaPlayer: assets from the app, cached
 * tracks from their files, remote files and live streams from their urls. Every screen shares
 * the one service and the one playlist it holds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared; Playing and Paused mean a prepared player
     * exists; Stopped follows releasePlayer(), so no player is held.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes for the intent actions, the broadcast action names and the extra keys; each gets a
     * suffix such as "PLAY", "STATE_CHANGED" or "TRACK_INDEX".
     */
    private static final String ACTION = "velsazo.insurance.faqoflam.net.audio.action.";
    private static final String BROADCAST = "velsazo.insurance.faqoflam.net.broadcast.";
    private static final String EXTRA = "velsazo.insurance.faqoflam.net.extra.";
    private static final String CHANNEL = "audio_playback";

    /**
     * The live instance, set in onCreate and cleared in onDestroy, so the static callbacks can
     * reach the service; volatile because managers read it from their worker threads.
     */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds. */
    public int resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by setDataSource: true only when the track comes from its url rather than from an asset
     * or a cached file.
     */
    private boolean streaming;
    /** Plays the awaited track as soon as a playlist is handed over. */
    private boolean autoPlay;
    /**
     * Id of the playlist a PLAY intent asked to have loaded, and the track to start once it
     * arrives; the index is -1 when no track waits.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A manager loaded a playlist, on its worker thread. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the null check and the post use the same instance; nothing
        // happens when no service runs.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /** A manager expanded a playlist, on its worker thread; taken as a reloaded copy. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist goes through the same path as a loaded one, so adopt decides
        // whether it is awaited or a fresh copy of the held playlist.
        onPlaylistLoaded(expanded);
    }

    /** Takes a reloaded copy of its playlist, or the playlist an autoplay waits for. */
    private void adopt(Playlist loaded) {
        // The awaited playlist wins: autoPlay is set so that setPlaylist starts awaitedIndex at
        // once.
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            autoPlay = true;
            setPlaylist(loaded);
        } else if (loaded.isSamePlaylist(playlist)) {
            // A fresh copy of the held playlist replaces it without interrupting playback: the
            // current track is found again by matchesTrack, and the copy takes over the player's
            // state. A playlist that is neither awaited nor the same is ignored.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so onPlaylistLoaded can find the service as soon as it exists.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26 on; the notification that setState shows is
        // built on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the actions, so the service
        // just returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current track plays, or the first one: a current index of -1
            // becomes 0.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The playlist is loaded first only when a load intent comes with an id that differs
            // from the held playlist's; a PLAY for the held playlist plays at once.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Another screen's playlist: it is loaded first, and played once it arrives.
                awaitedPlaylistId = id;
                awaitedIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                // The title is broadcast right away so screens can show what is coming while the
                // load runs.
                if (title != null) {
                    sendNowPlayingText(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                }
            } else if (isPaused() && playlist != null && playlist.getCurrentIndex() == index && playlist.getCurrentItem() == currentItem) {
                // The paused track goes on where it stopped.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // A negative index becomes 0; an index past the end makes play() stop.
                play(Math.max(index, 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // A manual next never clears the index, so at the last track without repeat-all
                // the same track restarts.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // From the first track without repeat-all the index stays at 0 and the first track
                // restarts.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            // Autoplay needs both the flag and an awaited index. Both are reset before play(), so
            // each awaited track starts once; setAutoPlay(true) alone plays nothing.
            if (autoPlay && awaitedIndex != -1) {
                autoPlay = false;
                int index = awaitedIndex;
                awaitedIndex = -1;
                play(index);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        // True only while actually playing a network source; a paused stream reports false.
        return streaming && isPlaying();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the track, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // A player exists in both prepared states, so the call cannot reach a released player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        // MediaPlayer reports -1 when it has no duration, as for a live stream.
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Screens learn the new position, in milliseconds, from this broadcast.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // No playlist or an invalid index stops playback instead, which also releases any old
        // player.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // currentItem is set before the player is built, so fail() can name the track if the
        // source cannot be opened.
        currentItem = playlist.getItem(index);
        // Each track gets a new MediaPlayer; the old one is released first, so only one player
        // exists at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        // State and broadcasts go out before prepareAsync, which returns at once; onPrepared or
        // onError follows later on the main thread.
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getNowPlayingText());
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player.prepareAsync();
    }

    /** An asset from the app's assets, a cached track from its file, anything else from its url. */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Assets sit under the playlist's folder: folder "Audio498340" and uri "a.mp3" open
            // "Audio498340/a.mp3"; without a folder the uri is the asset path.
            String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer leaves closing the descriptor to the caller, and it may be closed once
            // setDataSource returns.
            afd.close();
            return;
        }
        // A cached copy is used only when the cache map marks the uri as stored and its file still
        // exists on disk.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.getItem(item.uri).stored && new File(cache.getFilePath(item.uri)).exists()) {
            player.setDataSource(cache.getFilePath(item.uri));
            return;
        }
        // Anything else plays from its url, which marks the track as streaming.
        streaming = true;
        player.setDataSource(item.uri);
    }

    private void pause() {
        // Only a playing track pauses; in every other state the call is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition applies to one track only: it is cleared after the seek, so the tracks
        // that follow start at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With repeat-one, next leaves the index unchanged and the same track plays again; past
        // the last track without repeat-all the index becomes -1 and playback stops.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    private void fail(Exception e) {
        e.printStackTrace();
        stop();
        Intent intent = broadcast("ERROR");
        // The message names the track that failed; stop() leaves currentItem set, so its text is
        // still available.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    /** Playing runs in the foreground, with a notification that reopens the playing screen. */
    private void setState(PlaybackState newState) {
        // The playlist mirrors the state so screens holding it can read it.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing puts the service in the foreground with the notification; Paused leaves the
            // foreground but keeps the notification, and Stopped removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // The playlist id serves as the class name of the screen to reopen; this is reached only
        // from setState(Playing), and every path to Playing needs a playlist.
        Intent open = new Intent().setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from outside one; SINGLE_TOP reuses the screen
        // when it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A broadcast's categories must all appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
