/*
 * Tests AudioService directly through onStartCommand with its own action strings. The playlists
 * are built from a screen's resource arrays. Checks cover playback state, position, playlist index
 * and the broadcasts recorded by Services. Other cases play a playlist that must first be loaded
 * through a PlaylistManager PendingIntent, and use SetRingtoneService to copy an asset track into
 * the notification sound. ShadowMediaPlayer reports 5000 ms for every source, so a track ends once
 * the looper is idled past 5 s.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "velsazo.insurance.faqoflam.net.";
    private Services services;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The playback and ringtone broadcasts inspected below; actions() reports each by its last
        // segment.
        services = new Services(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR", P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Names the playlist after screen n and reads its tracks from four arrays, e.g. n "46" uses
     * Audio498346_track_titles.
     */
    private static Playlist playlist(String n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio4983" + n + "/playlist";
        builder.id = P + "Audio4983" + n;
        return builder.withResources(RuntimeEnvironment.getApplication(), array(n, "files"), array(n, "titles"),
                array(n, "descriptions"), array(n, "types")).build();
    }

    static int array(String screen, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier("Audio4983" + screen + "_track_" + name, "array", app.getPackageName());
    }

    private void command(String action, int index) {
        // The index goes in the TRACK_INDEX extra; idling the main looper lets posted work and
        // broadcasts finish before the caller checks them.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the STATE extra of the last STATE_CHANGED broadcast, or null if none was sent.
     */
    private String lastState() {
        String state = null;
        for (Intent b : services.broadcasts) {
            if (b.getAction().endsWith("STATE_CHANGED")) {
                state = b.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playPauseSeekAndStopSendTheBroadcastsTheScreensRead() {
        Playlist playlist = playlist("46");
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // Play sends two state changes around the now-playing text and the track change, so
        // broadcast 1 carries the title.
        assertEquals(java.util.Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED"), services.actions());
        assertEquals("Welcome", services.broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        service.seekTo(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(1200, service.getCurrentPosition());
        // Index 4 is the first broadcast after the four sent by play, the position change from the
        // seek.
        assertEquals(1200, services.broadcasts.get(4).getIntExtra(P + "extra.SEEK_POSITION", -1));
        command(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        assertTrue(service.isPrepared());
        command(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        // After stop, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());

        command(service.getPlayAction(), 1);
        // Track 1 of screen 46 is a remote URL, so playing it counts as streaming.
        assertTrue(service.isStreaming());
        assertEquals("http://audio.example.com/faq/policies.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = playlist("46");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 0);
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and next wraps back
        // to 0.
        command(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        command(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 6 s passes the 5 s end; ONE_TRACK restarts index 0 and keeps playing.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of the last track stops playback and clears the index to -1.
        command(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("Stopped", lastState());
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        command(service.getPlayAction(), 1);
        AudioItem playing = service.getCurrentItem();
        // Shuffling while a track plays keeps that same item current.
        playlist.shuffle();
        assertSame(playing, playlist.getCurrentItem());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void anAutoplayOfAnotherPlaylistLoadsItFirstThenPlays() throws Exception {
        Playlist other = playlist("58");
        Audio498358_PlaylistManager.setCurrentPlaylist(other);
        // Saves playlist 58 to "Audio498358_playlist.json" through its PlaylistManager, so the
        // load intent below has a file to read.
        Robolectric.buildIntentService(Audio498358_PlaylistManager.class,
                new Intent(P + "Audio498358.PlaylistManager.action.SAVE", null, app, Audio498358_PlaylistManager.class)
                        .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio498358_playlist.json")).create().handleIntent();
        service.setPlaylist(playlist("46"));

        // Play for a playlist the service does not hold: the intent carries its id, a title to
        // show at once and a PendingIntent that loads it.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", other.id).putExtra(P + "extra.TITLE", "Paying premiums")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio498358_PlaylistManager.createLoadIntent(app, "Audio498358_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        // Until the load finishes, the service stays stopped but already shows the title from the
        // extra; after services.run() it holds the other playlist and plays.
        assertTrue(service.isStopped());
        assertEquals("Paying premiums", services.broadcasts.get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        services.run();
        assertTrue(other.isSamePlaylist(service.getPlaylist()));
        assertEquals("Paying premiums", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackIsSetAsTheNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        Playlist playlist = playlist("40");
        // The item, its asset folder and the ringtone type tell SetRingtoneService what to copy
        // and which default sound to set.
        Intent set = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("RINGTONE_SET", services.actions().get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The sound is a media content URI whose bytes equal the asset Audio498340/welcome.ogg.
        assertTrue(sound.toString().startsWith("content://media/"));
        try (java.io.InputStream copy = app.getContentResolver().openInputStream(sound);
             java.io.InputStream asset = app.getAssets().open("Audio498340/welcome.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // A folder name that resolves to no asset folder must produce the ERROR broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(set).putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "nowhere"))
                .create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("ERROR", services.actions().get(1));
    }
}
