/*
 * Drives the four screens' playlist managers, Audio498340 to Audio498358, as IntentServices run
 * synchronously, and checks the local broadcasts they send, the status each stores and the
 * playlist each holds afterwards. The @Before hook resets the broadcast manager through Services
 * and records every manager broadcast into one list, which run clears before each call. Intents
 * are built by hand from action and extra strings, so these strings must follow any change to the
 * managers' names. Tests that need the network open a TestServer, which proxies the app's http
 * requests.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix with no screen number, unlike the actions, which carry the
     * screen's number.
     */
    private static final String EXTRA = "velsazo.insurance.faqoflam.net.PlaylistManager.extra.";
    private List<Intent> broadcasts;
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // Four screens times five broadcast names gives the twenty actions recorded, for example
        // velsazo.insurance.faqoflam.net.Audio498346.PlaylistManager.broadcast.PLAYLIST_SAVED.
        for (String n : new String[]{"40", "46", "52", "58"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                actions.add(prefix(n) + "broadcast." + b);
            }
        }
        broadcasts = new Services(actions.toArray(new String[0])).broadcasts;
    }

    private static String prefix(String n) {
        return "velsazo.insurance.faqoflam.net.Audio4983" + n + ".PlaylistManager.";
    }

    private String run(Class<? extends IntentService> manager, Intent intent) {
        broadcasts.clear();
        // handleIntent runs onHandleIntent on the test thread rather than on a worker thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Returns the last segment of the last broadcast's action, PLAYLIST_SAVED for the example
        // above, or null when the run sent nothing; clearing first keeps earlier runs out of the
        // answer.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    private Intent expand(String n, Class<?> manager, String file) {
        Intent expand = new Intent(prefix(n) + "action.EXPAND", null, app, manager);
        String screen = "Audio4983" + n;
        for (String[] a : new String[][]{{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Each array extra is the id of the resource named, for example,
            // Audio498346_track_files; getIdentifier gives 0 when no such array exists.
            expand.putExtra(EXTRA + a[0], app.getResources().getIdentifier(screen + "_track_" + a[1], "array", app.getPackageName()));
        }
        expand.putExtra(EXTRA + "FILENAME", file);
        // With this flag an EXPAND ends in a save, which is why the first test expects
        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private static Playlist screenPlaylist(String n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // Fields are set directly on the builder; the id joins the package name to the screen
        // name, as in velsazo.insurance.faqoflam.net.Audio498346.
        builder.name = "Audio4983" + n + "/playlist";
        builder.id = "velsazo.insurance.faqoflam.net.Audio4983" + n;
        return builder.build();
    }

    @Test
    public void expandThenSaveThenLoadGivesBackTheSamePlaylist() {
        // The manager works on its static current playlist, so one must be set before the run.
        Audio498346_PlaylistManager.setCurrentPlaylist(screenPlaylist("46"));
        assertEquals("PLAYLIST_SAVED", run(Audio498346_PlaylistManager.class, expand("46", Audio498346_PlaylistManager.class, "a.json")));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replaceAll(".*\\.", ""));
        assertEquals(PlaylistStatus.SAVED, Audio498346_PlaylistManager.readStatus(app));
        Playlist expanded = Audio498346_PlaylistManager.getCurrentPlaylist();
        // Three tracks are expected from the Audio498346 arrays, and a folder named after the
        // screen.
        assertEquals(3, expanded.size());
        assertEquals("Audio498346", expanded.folder);

        Intent load = new Intent(prefix("46") + "action.LOAD", null, app, Audio498346_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "a.json");
        // Clearing the current playlist makes the checks below depend only on what LOAD read back
        // from a.json.
        Audio498346_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(Audio498346_PlaylistManager.class, load));
        // A file just written is expected to load as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio498346_PlaylistManager.readStatus(app));
        Playlist loaded = Audio498346_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            // Items are compared pairwise in order, and the live type of the third track must
            // survive the save and load.
            assertTrue(loaded.getItem(i).matchesTrack(expanded.getItem(i)));
        }
        assertTrue(loaded.getItem(2).type.isLive());
    }

    @Test
    public void aStaleFileAndAMissingFileGiveTheirStatuses() throws Exception {
        Audio498358_PlaylistManager.setCurrentPlaylist(screenPlaylist("58"));
        assertEquals("PLAYLIST_SAVED", run(Audio498358_PlaylistManager.class,
                new Intent(prefix("58") + "action.SAVE", null, app, Audio498358_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "s.json")));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so it must be
        // reported STALE.
        Thread.sleep(5);
        Intent load = new Intent(prefix("58") + "action.LOAD", null, app, Audio498358_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "s.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("PLAYLIST_NOT_LOADED", run(Audio498358_PlaylistManager.class, load));
        // The status travels as a string extra on the run's first broadcast and is also stored,
        // where readStatus finds it.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio498358_PlaylistManager.readStatus(app));

        // Each case goes through a different screen's manager and reads that manager's status;
        // none.json is never written, so this one is NOT_FOUND.
        Intent missing = Audio498340_PlaylistManager.createLoadIntent(app, "none.json");
        assertEquals("PLAYLIST_NOT_LOADED", run(Audio498340_PlaylistManager.class, missing));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio498340_PlaylistManager.readStatus(app));

        // Mode 0 is MODE_PRIVATE, replacing any earlier bad.json with text that cannot be read as
        // a playlist.
        try (java.io.OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED", run(Audio498352_PlaylistManager.class, Audio498352_PlaylistManager.createLoadIntent(app, "bad.json")));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A failed load must not leave the manager marked as loading.
        assertFalse(Audio498352_PlaylistManager.isLoading(app));
    }

    @Test
    public void thePlaybackServiceIsHandedTheExpandedPlaylist() throws Exception {
        // One AudioService stands in for the playback service; the TestServer here only proxies
        // the app's requests and answers 404 to paths it does not serve.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        try (TestServer server = new TestServer()) {
            for (String n : new String[]{"40", "46", "52", "58"}) {
                Class<? extends IntentService> manager = Class.forName("velsazo.insurance.faqoflam.net.Audio4983" + n + "_PlaylistManager")
                        .asSubclass(IntentService.class);
                // The manager classes are known here only by name, so the static setter is found
                // and called by reflection, with setAccessible in case it is not public.
                java.lang.reflect.Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
                set.setAccessible(true);
                set.invoke(null, screenPlaylist(n));
                // The service is given the same unexpanded playlist before its manager runs.
                service.setPlaylist(screenPlaylist(n));
                // An empty file name is passed while the save flag stays set.
                run(manager, expand(n, manager, ""));
                // Idling the main looper delivers whatever the manager posted there before the
                // service is checked.
                ShadowLooper.idleMainLooper();
                // The screen number is the failure message, showing which manager failed.
                assertTrue(n, service.getPlaylist().size() > 0);
            }
        }
    }

    @Test
    public void aCancelDuringAnExpansionGivesItsStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/faq/podcast.xml", "application/rss+xml", "<rss><channel><item><title>E</title></item></channel></rss>");
            // With release set, the server holds every answer until the latch is counted down,
            // keeping the expansion blocked mid-request.
            server.release = new CountDownLatch(1);
            Audio498340_PlaylistManager.setCurrentPlaylist(screenPlaylist("40"));
            Intent cancel = new Intent(prefix("40") + "action.CANCEL", null, app, Audio498340_PlaylistManager.class);
            // The manager is only created with the CANCEL intent, not run with it; the expansion
            // is run by hand on a second thread below.
            Audio498340_PlaylistManager manager = Robolectric.buildIntentService(Audio498340_PlaylistManager.class, cancel).create().get();
            Thread worker = new Thread(() -> manager.onHandleIntent(expand("40", Audio498340_PlaylistManager.class, "c.json")));
            worker.start();
            // Waits until the worker's request has reached the server, so the cancel lands during
            // the expansion and not before it.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            // The cancel comes through onStartCommand on the test thread while the worker is still
            // blocked; only then is the answer released.
            manager.onStartCommand(cancel, 0, 1);
            server.release.countDown();
            worker.join(10000);
        }
        // Idling after the server closes lets broadcasts posted to the main looper reach the
        // recorder before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio498340_PlaylistManager.readStatus(app));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
        try (TestServer server = new TestServer()) {
            // The feed has two items, the second without a description, plus channel author,
            // subtitle and image.
            server.serve("/faq/podcast.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>FAQ</title>"
                    + "<itunes:author>Faqoflam</itunes:author><itunes:subtitle>Answers</itunes:subtitle><description>Weekly</description>"
                    + "<itunes:image href=\"http://audio.example.com/a.png\"/>"
                    + "<item><title>Episode 2</title><description>Two</description><enclosure url=\"http://audio.example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 1</title><enclosure url=\"http://audio.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>");
            Audio498340_PlaylistManager.setCurrentPlaylist(screenPlaylist("40"));
            run(Audio498340_PlaylistManager.class, expand("40", Audio498340_PlaylistManager.class, "p.json"));
        }
        Playlist expanded = Audio498340_PlaylistManager.getCurrentPlaylist();
        // Five items are expected, with the two episodes in feed order at positions 3 and 4, and
        // episode urls cacheable.
        assertEquals(5, expanded.size());
        assertEquals("Episode 2", expanded.getItem(3).title);
        assertEquals("http://audio.example.com/e1.mp3", expanded.getItem(4).uri);
        assertTrue(expanded.getItem(4).isCacheable());
        // The channel's itunes author, subtitle and image are expected on the playlist's own
        // fields.
        assertEquals("Faqoflam", expanded.author);
        assertEquals("Answers", expanded.subtitle);
        assertEquals("http://audio.example.com/a.png", expanded.artwork);
        // The Audio498340 arrays are expected to hold something to expand, the Audio498346 arrays
        // nothing.
        assertTrue(Playlist.isExpandable(app, R.array.Audio498340_track_types, R.array.Audio498340_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio498346_track_types, R.array.Audio498346_track_files));
    }
}
