/*
 * Tests AudioCacheService and FileDownloader under Robolectric. Each test builds the service with
 * cache(), drives it through direct calls or start commands, and then checks item states, files on
 * disk and the broadcasts recorded by Services. After each step, services.run() lets queued work
 * and broadcasts finish before the assertions read them. Tests that need HTTP open a TestServer in
 * try-with-resources, so it is closed before the later checks.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix for every action, broadcast and extra name built here; the strings must match
     * the names the services use exactly.
     */
    private static final String P = "velsazo.insurance.faqoflam.net.";
    private Services services;

    @Before
    public void setUp() {
        // Code that checks the storage state sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache and downloader broadcasts the tests inspect; services.actions() reports them
        // by their last segment, e.g. "DOWNLOADED" or "PROGRESS".
        services = new Services(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR");
    }

    private static AudioCacheService cache() {
        // Every test uses the same cache file name, so a service built later reads what an earlier
        // one saved.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCacheFile("audio_cache.dat");
        return cache;
    }

    @Test
    public void aTrackIsDownloadedSavedAndFoundAgainAfterARestart() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/faq/claims.mp3", "audio/mpeg", "ID3 audio bytes");
            String uri = "http://audio.example.com/faq/claims.mp3";
            // The controller is kept so the service can be destroyed, which simulates a restart
            // before a second service is built.
            ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
            controller.get().selectCacheFile("audio_cache.dat");
            services.run();
            // download must accept the request, and the item stays QUEUED until the next
            // services.run() lets the transfer proceed.
            assertTrue(controller.get().download(uri, false, false, null));
            assertEquals(CacheItem.CacheState.QUEUED, controller.get().getItem(uri).state);
            services.run();
            // Only the presence of each action is checked, not their order or how many PROGRESS
            // broadcasts arrive.
            assertTrue(services.actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "SAVED")));
            File file = new File(controller.get().getFilePath(uri));
            assertEquals("ID3 audio bytes", new String(java.nio.file.Files.readAllBytes(file.toPath())));
            controller.destroy();
        }
        // Registers null as the map for "audio_cache.dat", so the next service does not get the
        // destroyed one's map and its item must come from the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService again = cache();
        services.run();
        CacheItem item = again.getItem("http://audio.example.com/faq/claims.mp3");
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // Here getFilePath is given the item's fileName rather than its URI.
        assertTrue(new File(again.getFilePath(item.fileName)).exists());
    }

    @Test
    public void anOlderScreenCacheIsMergedInAndDeleted() throws Exception {
        // Builds a cache in a per-screen file, "Audio498340_cache.dat", holding one downloaded URI
        // to be merged into the shared cache.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://audio.example.com/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio498340_cache.dat");
        AudioCacheService cache = cache();
        services.run();
        cache.requestLoad("Audio498340_cache.dat");
        services.run();
        // After the load, the old entry is visible in the shared cache.
        assertTrue(cache.isDownloaded("http://audio.example.com/old.mp3"));
        // A second request must start no service: the merged file was deleted, so there is nothing
        // left to load.
        cache.requestLoad("Audio498340_cache.dat");
        assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/faq/claims.mp3", "audio/mpeg", "bytes");
            // The release latch holds back the server's reply so the download stays in DOWNLOADING
            // while the cancel is sent; requested signals that the request arrived.
            server.release = new CountDownLatch(1);
            String uri = "http://audio.example.com/faq/claims.mp3";
            AudioCacheService cache = cache();
            services.run();
            cache.download(uri, false, false, null);
            // The download request is taken from the started services and fed to a FileDownloader
            // built here, with start id 1 and the cancel with start id 2.
            Intent download = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            downloader.onStartCommand(download, 0, 1);
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            // The downloader reports DOWNLOADING through the main looper, so the looper is idled
            // before the state is read.
            ShadowLooper.idleMainLooper();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);
            cache.cancelDownload(uri);
            Intent cancel = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            downloader.onStartCommand(cancel, 0, 2);
            downloader.onDestroy();
            // The reply is released only after the cancel and onDestroy, so the transfer sees the
            // cancellation before it can complete.
            server.release.countDown();
            // Polls at most 100 times at 20 ms, about 2 s, because the transfer ends on another
            // thread and its state change arrives through the main looper.
            for (int i = 0; i < 100 && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            // A cancelled download leaves no partial file behind.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aCachedFileCanBeDeleted() throws Exception {
        AudioCacheService cache = cache();
        String uri = "http://audio.example.com/faq/claims.mp3";
        // Creates the file by hand at the generated path and marks it stored, so deleteItem acts
        // on a real file without a download.
        File file = new File(cache.cacheMap.generatePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cacheMap.setFilePath(uri, file.getPath());
        cache.setItemStored(uri, true);
        assertTrue(cache.deleteItem(uri));
        // Deletion completes asynchronously; the loop waits for the DELETED broadcast for up to
        // about 2 s.
        for (int i = 0; i < 100 && !services.actions().contains("DELETED"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).stored);
        // After deletion the item is still known, but it is back in READY with stored false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void errorsAreReportedNotHidden() throws Exception {
        try (TestServer server = new TestServer()) {
            // An HTML reply to an .mp3 request must fail, and the error message must name the
            // "text/html" content type.
            server.serve("/page.mp3", "text/html", "<html>sign in</html>");
            AudioCacheService cache = cache();
            services.run();
            // One download arrives as a DOWNLOAD start command with the FROM_URI extra; the second
            // goes to a path the server does not serve, so it must report 404.
            Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", "http://audio.example.com/page.mp3");
            cache.onStartCommand(download, 0, 1);
            cache.download("http://audio.example.com/missing.mp3", false, false, null);
            services.run();
        }
        // The ERROR state is read back through a newly built service.
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem("http://audio.example.com/page.mp3").state);
        java.util.function.Predicate<Intent> cacheError = b -> b.getAction().equals(P + "AudioCache.broadcast.ERROR");
        // The error broadcast must carry both the message and the failed URI in the FILE extra.
        assertTrue(services.broadcasts.stream().filter(cacheError).anyMatch(b -> String.valueOf(b.getStringExtra(P + "extra.ERROR_MESSAGE")).contains("text/html")
                && "http://audio.example.com/page.mp3".equals(b.getStringExtra(P + "extra.FILE"))));
        assertTrue(services.broadcasts.stream().filter(cacheError).anyMatch(b -> String.valueOf(b.getStringExtra(P + "extra.ERROR_MESSAGE")).contains("404")));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        // A download ends after the saver wrote the file and before the cache hears of it.
        AudioCacheService[] cache = new AudioCacheService[1];
        // The receiver changes b.mp3 right after the saver reports SAVED, so the change lands
        // after the file was written but before the cache handles the broadcast.
        IntentFilter saved = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                cache[0].setItemStatus("http://audio.example.com/b.mp3", CacheItem.CacheState.READY);
            }
        }, saved);
        cache[0] = cache();
        services.run();
        cache[0].setItemStatus("http://audio.example.com/a.mp3", CacheItem.CacheState.READY);
        // ONLY_IF_CHANGED: the second save must still write, because b.mp3 changed after the first
        // write.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache[0].onStartCommand(save, 0, 1);
        services.run();
        cache[0].onStartCommand(save, 0, 2);
        services.run();
        // The saved file is loaded directly, proving the late change reached disk and not just
        // memory.
        assertTrue(AudioCacheMap.load(org.robolectric.RuntimeEnvironment.getApplication(), "audio_cache.dat").contains("http://audio.example.com/b.mp3"));
    }

    @Test
    public void aFolderTargetIsNamedAfterTheUrlAndACancelForAnotherTrackIsNoError() throws Exception {
        // A target that is an existing folder makes FileDownloader name the file after the URL's
        // last segment, here "claims.mp3".
        File folder = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "tracks");
        assertTrue(folder.mkdirs());
        try (TestServer server = new TestServer()) {
            server.serve("/faq/claims.mp3", "audio/mpeg", "claims");
            Intent download = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, "http://audio.example.com/faq/claims.mp3")
                    .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
            Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        }
        assertEquals("claims", new String(java.nio.file.Files.readAllBytes(new File(folder, "claims.mp3").toPath())));

        // Cancelling a URI that is not being downloaded must send no downloader ERROR broadcast.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, "http://audio.example.com/other.mp3");
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(services.broadcasts.stream().noneMatch(b -> FileDownloader.BROADCAST_ERROR.equals(b.getAction())));
    }
}
