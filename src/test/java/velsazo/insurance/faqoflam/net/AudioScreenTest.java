/*
 * Runs the same user jobs against each audio screen, Audio498340 to Audio498358, with its real
 * services. Every screen is opened from MainActivity through Start.open; taps, menu items and
 * context items are then sent to it, and services.run() lets the bound services and broadcasts
 * settle. The checks cover views, service state, toasts, dialogs and preferences. The parameters
 * give the expected track count, the row of a remote file and of a live stream, and whether the
 * playlist has a feed. The TestServer from setUp serves that feed and is closed in tearDown.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of each audio screen, opened from the launcher, with its real services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Package prefix for action, extra and preference names, which must match the screens' names.
     */
    private static final String P = "velsazo.insurance.faqoflam.net.";
    private Services services;
    private TestServer server;
    private final String name;
    /**
     * Track count after the feed is expanded.
     */
    private final int tracks;
    /**
     * Row position of a remote file track.
     */
    private final int file;
    /**
     * Row position of a live stream track.
     */
    private final int live;
    /**
     * Whether the playlist has a feed and therefore a refresh item.
     */
    private final boolean expandable;

    /** Each screen: its track count once expanded, where a remote file and a live stream are. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // For example, Audio498340 shows 4 tracks with a remote file at row 1, a live stream at
        // row 2, and a feed.
        return java.util.Arrays.asList(new Object[][]{
                {"Audio498340", 4, 1, 2, true}, {"Audio498346", 3, 1, 2, false}, {"Audio498352", 3, 1, 2, true},
                {"Audio498358", 3, 1, 2, false}});
    }

    public AudioScreenTest(String name, int tracks, int file, int live, boolean expandable) {
        this.name = name;
        this.tracks = tracks;
        this.file = file;
        this.live = live;
        this.expandable = expandable;
    }

    @Before
    public void setUp() throws Exception {
        // Every source reports a 65000 ms duration, which the screens show as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records RINGTONE_SET broadcasts; get() later hands out the services the screens use,
        // such as AudioService and AudioCacheService.
        services = new Services(P + "SetRingtoneService.RINGTONE_SET").bindScreenServices();
        // The feed has one episode; expandable screens include it in their track count, so a
        // refresh that adds a second episode gives tracks + 1.
        server = new TestServer().serve("/faq/podcast.xml", "application/rss+xml",
                "<rss><channel><item><title>Episode 1</title><enclosure url=\"http://audio.example.com/e1.mp3\"/></item></channel></rss>");
    }

    @After
    public void tearDown() {
        server.close();
    }

    Activity open(String screen) throws Exception {
        // Screens are reached from the launcher as a user would, and the services are settled
        // before the screen is used.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity activity = Start.open(launcher, screen);
        services.run();
        return activity;
    }

    static AudioItem item(Activity screen, int position) {
        // Reads the adapter's data, not the views, so it works without a layout pass.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates row views only after measure and layout; without this,
        // findViewByPosition returns null. The fixed 480x2000 area is tall enough for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The titles the rows show, top to bottom. */
    static List<String> shown(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); p++) {
            titles.add(((TextView) row(screen, p).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    void context(Activity screen, int group, int position) throws Exception {
        // The item id carries the row position and the group id carries the action; the groups
        // match the "group:title" entries contextMenu lists, e.g. 12 for Download.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        services.run();
    }

    @Test
    public void thePlaylistShowsAndATappedTrackPlays() throws Exception {
        Activity screen = open(name);
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(item(screen, file).title, ((TextView) row(screen, file).findViewById(R.id.row_title)).getText().toString());
        row(screen, 0).performClick();
        services.run();
        AudioService service = services.get(AudioService.class);
        assertTrue(service.isPlaying());
        // Row 0 of every screen is "Welcome", and 65000 ms shows as "1:05".
        assertEquals("Welcome", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsDriveTheServiceAndTheScreenFollows() throws Exception {
        Activity screen = open(name);
        AudioService service = services.get(AudioService.class);
        tap(screen, R.id.play);
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-driven progress change seeks the service to 2000 ms, which shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: two 500 ms steps of the looper must leave it with
        // a different visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(first, time.getVisibility());

        tap(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Playing again stops the blinking with the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(screen, R.id.next);
        assertEquals(item(screen, 1).title, service.getCurrentItem().title);
        assertEquals(item(screen, 1).title, text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Welcome", service.getCurrentItem().title);

        // Stop resets the screen to "0:00" and an empty title.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        services.run();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndTheCurrentTrackFromTheMenu() throws Exception {
        Activity screen = open(name);
        tap(screen, R.id.play);
        AudioService service = services.get(AudioService.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Tapping the indicator moves repeat from ALL_TRACKS to OFF and announces it in a toast.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        AudioItem playing = service.getCurrentItem();
        List<String> before = shown(screen);
        List<String> order = before;
        // A shuffle can leave the order unchanged by chance, so it is repeated, at most 20 times,
        // until the adapter order differs.
        for (int i = 0; i < 20 && order.equals(before); i++) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            order = new ArrayList<>();
            for (int p = 0; p < tracks; p++) {
                order.add(item(screen, p).title);
            }
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffling keeps the same current item object.
        assertSame(playing, service.getPlaylist().getCurrentItem());
        // The rows must show the adapter's new order.
        assertEquals(order, shown(screen));
        // Picks a row that is not the playing track: row 1 if row 0 is playing, else row 0.
        int other = item(screen, 0) == playing ? 1 : 0;
        row(screen, other).performClick();
        services.run();
        assertEquals(order.get(other), service.getCurrentItem().title);
        // The shuffle mode is kept in the "PLAYLIST_MODE" preference of the AudioActivity
        // preferences file.
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsTheFeed() throws Exception {
        Activity screen = open(name);
        // A standalone MenuBuilder lets the test see which items the screen creates.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        if (!expandable) {
            assertNull("only a playlist with a feed has refresh", menu.findItem(R.id.refresh));
            return;
        }
        // The new feed adds Episode 2 ahead of the known Episode 1, so refresh must add exactly
        // one track.
        server.serve("/faq/podcast.xml", "application/rss+xml", "<rss><channel>"
                + "<item><title>Episode 2</title><enclosure url=\"http://audio.example.com/e2.mp3\"/></item>"
                + "<item><title>Episode 1</title><enclosure url=\"http://audio.example.com/e1.mp3\"/></item></channel></rss>");
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        services.run();
        assertEquals(tracks + 1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The screen's PlaylistManager records the refreshed playlist as SAVED in its own
        // preferences file.
        assertEquals(PlaylistStatus.SAVED.name(), screen.getSharedPreferences(P + name + ".PlaylistManager", 0).getString("STATUS", null));
    }

    static List<String> contextMenu(Activity screen, int position) {
        List<String> titles = new ArrayList<>();
        // A proxy ContextMenu records each four-argument add call as "groupId:title", using the
        // title resource. Methods returning ContextMenu get the proxy back so chained calls keep
        // working; other methods get null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        titles.add(args[0] + ":" + screen.getString((Integer) args[3]));
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        View row = row(screen, position);
        ((View.OnCreateContextMenuListener) shadowOf(row).getOnCreateContextMenuListener()).onCreateContextMenu(menu, row, null);
        return titles;
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each lookup gets a new one. */
    Dialog trackInfo(Activity screen, int position) throws Exception {
        // Removing managed dialog 2 and resetting the shadow makes the next latest dialog the new
        // one; group 6 is Track info.
        screen.removeDialog(2);
        ShadowDialog.reset();
        context(screen, 6, position);
        // The metadata lookup runs in the background, so the loop waits up to about 2 s for the
        // AppCompat AlertDialog.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theContextMenuShowsTrackInfoOfAssetsRemoteTracksAndLiveStreams() throws Exception {
        Activity screen = open(name);
        // A remote file row offers the download actions, while the asset track at row 0 has no
        // Download item.
        assertTrue(contextMenu(screen, file).containsAll(java.util.Arrays.asList("6:Track info", "3:Set as alarm sound", "4:Share",
                "14:Play", "12:Download", "13:Cancel download", "19:Delete download", "18:Reset position")));
        assertFalse(contextMenu(screen, 0).contains("12:Download"));

        // Asset file descriptors map to the key "asset", so the metadata added for that key is
        // what row 0 reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Faqoflam Insurance");
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Faqoflam Insurance", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // A track without an album hides the album line.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        dialog.dismiss();

        // Metadata for the remote track is keyed by the data source made from its URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(screen, file).uri, new java.util.HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        dialog = trackInfo(screen, file);
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        dialog.dismiss();

        try (TestServer radio = new TestServer()) {
            // The status page is a comma list; its first and fifth fields, 12 and 9, are the
            // values the listeners line must show.
            radio.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Claims hour</body></html>");
            dialog = trackInfo(screen, live);
            String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            dialog.dismiss();

            // A page without status fields must not break the dialog; instead, the screen stores
            // the live stream URL in lastBadHtml, which is read by reflection.
            radio.serve("/7.html", "text/html", "<html><body>Not a status</body></html>");
            trackInfo(screen, live).dismiss();
            assertEquals("http://radio.example.com:8000/live", screen.getClass().getDeclaredField("lastBadHtml").get(screen));
        }
    }

    @Test
    public void aTrackIsSetAsRingtoneAfterThePermissionAndSettingsChecks() throws Exception {
        Activity screen = open(name);
        // Lets the ringtone code resolve an .ogg track to "audio/ogg".
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the screen asks first, and its positive button opens the
        // system write-settings page for a result.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        context(screen, 2, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());

        // Once the setting is allowed and the result returns, the screen asks for
        // WRITE_EXTERNAL_STORAGE; granting it with request code 2 lets group 2 set the
        // notification sound.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        services.run();
        assertEquals("RINGTONE_SET", services.actions().get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Group 3, "Set as alarm sound", refuses a live stream with a toast.
        context(screen, 3, live);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheActionsDownloadCancelDeleteAndReset() throws Exception {
        Activity screen = open(name);
        String uri = item(screen, file).uri;
        // Serves audio bytes at the remote track's path so group 12, Download, stores a real file.
        server.serve(android.net.Uri.parse(uri).getPath(), "audio/mpeg", "claims audio");
        AudioCacheService cache = services.get(AudioCacheService.class);
        context(screen, 12, file);
        assertTrue(cache.getItem(uri).stored);
        assertEquals("claims audio", new String(java.nio.file.Files.readAllBytes(new java.io.File(cache.getFilePath(uri)).toPath())));

        // Group 18 resets a saved position of 3000 to 0.
        cache.setProgress(uri, 3000);
        context(screen, 18, file);
        assertEquals(0, cache.getItem(uri).progress);

        // Group 19 deletes the download asynchronously; the loop waits up to about 2 s for stored
        // to clear.
        context(screen, 19, file);
        for (int i = 0; i < 100 && cache.getItem(uri).stored; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(new java.io.File(cache.getFilePath(uri)).exists());

        // With the item QUEUED, group 13 must send FileDownloader an ACTION_CANCEL for that URI;
        // the request is only read here, not run.
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        RoboMenuItem cancel = new RoboMenuItem(file);
        cancel.setGroupId(13);
        screen.onContextItemSelected(cancel);
        Intent request = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, request.getAction());
        assertEquals(uri, request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysItAndEndsTheRequest() throws Exception {
        Activity screen = open(name);
        String uri = item(screen, file).uri;
        server.serve(android.net.Uri.parse(uri).getPath(), "audio/mpeg", "claims audio");
        server.serve("/faq/later.mp3", "audio/mpeg", "later audio");
        AudioCacheService cache = services.get(AudioCacheService.class);
        // Group 12 downloads the track and group 11 plays it from the cache; when the request
        // ends, the cache holds no foreground notification.
        context(screen, 12, file);
        context(screen, 11, file);
        AudioService service = services.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(uri, service.getCurrentItem().uri);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // A further direct download must also be saved as downloaded in the shared
        // "audio_cache.dat".
        cache.downloadFile("http://audio.example.com/faq/later.mp3");
        services.run();
        assertTrue(AudioCacheMap.load(screen, "audio_cache.dat").isDownloaded("http://audio.example.com/faq/later.mp3"));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        Activity screen = open(name);
        // Group 4 shares the row's title and URI, while the menu share while playing uses only the
        // current title.
        context(screen, 4, file);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, item(screen, file).title + " " + item(screen, file).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Welcome"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stateIsKeptAcrossRecreationAndComingBack() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent().setClassName(launcher, P + name);
        // Built from the class name through an ActivityController so the screen can be recreated
        // and taken through pause, stop and restart.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class), intent).setup();
        services.run();
        controller.get().findViewById(R.id.play).performClick();
        services.run();
        // A track-info lookup of an asset is under way when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Android restores the managed progress dialog before the playlist is loaded again.
        java.lang.reflect.Method prepare = controller.get().getClass().getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(controller.get(), 3, new android.app.ProgressDialog(controller.get()));
        services.run();
        assertEquals("Welcome", text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());

        // Leaving and coming back must keep the full playlist and the playing state.
        controller.pause().stop();
        services.run();
        controller.restart().start().resume();
        services.run();
        assertEquals(tracks, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(services.get(AudioService.class).isPlaying());
    }
}
