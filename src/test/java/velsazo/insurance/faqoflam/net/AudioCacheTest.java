package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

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
    private static final String P = "velsazo.insurance.faqoflam.net.";
    private Services services;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new Services(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED", P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED");
    }

    private static AudioCacheService cache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectCacheFile("audio_cache.dat");
        return cache;
    }

    @Test
    public void aTrackIsDownloadedSavedAndFoundAgainAfterARestart() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/faq/claims.mp3", "audio/mpeg", "ID3 audio bytes");
            String uri = "http://audio.example.com/faq/claims.mp3";
            ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
            controller.get().selectCacheFile("audio_cache.dat");
            services.run();
            assertTrue(controller.get().download(uri, false, false, null));
            assertEquals(CacheItem.CacheState.QUEUED, controller.get().getItem(uri).state);
            services.run();
            assertTrue(services.actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "SAVED")));
            File file = new File(controller.get().getFilePath(uri));
            assertEquals("ID3 audio bytes", new String(java.nio.file.Files.readAllBytes(file.toPath())));
            controller.destroy();
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService again = cache();
        services.run();
        CacheItem item = again.getItem("http://audio.example.com/faq/claims.mp3");
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(again.getFilePath(item.fileName)).exists());
    }

    @Test
    public void anOlderScreenCacheIsMergedInAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://audio.example.com/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio498340_cache.dat");
        AudioCacheService cache = cache();
        services.run();
        cache.requestLoad("Audio498340_cache.dat");
        services.run();
        assertTrue(cache.isDownloaded("http://audio.example.com/old.mp3"));
        cache.requestLoad("Audio498340_cache.dat");
        assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/faq/claims.mp3", "audio/mpeg", "bytes");
            server.release = new CountDownLatch(1);
            String uri = "http://audio.example.com/faq/claims.mp3";
            AudioCacheService cache = cache();
            services.run();
            cache.download(uri, false, false, null);
            Intent download = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            downloader.onStartCommand(download, 0, 1);
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);
            cache.cancelDownload(uri);
            Intent cancel = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
            downloader.onStartCommand(cancel, 0, 2);
            downloader.onDestroy();
            server.release.countDown();
            for (int i = 0; i < 100 && cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aCachedFileCanBeDeleted() throws Exception {
        AudioCacheService cache = cache();
        String uri = "http://audio.example.com/faq/claims.mp3";
        File file = new File(cache.cacheMap.generatePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cacheMap.setFilePath(uri, file.getPath());
        cache.setItemStored(uri, true);
        assertTrue(cache.deleteItem(uri));
        for (int i = 0; i < 100 && !services.actions().contains("DELETED"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).stored);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void errorsAreReportedNotHidden() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/page.mp3", "text/html", "<html>sign in</html>");
            AudioCacheService cache = cache();
            services.run();
            Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", "http://audio.example.com/page.mp3");
            cache.onStartCommand(download, 0, 1);
            cache.download("http://audio.example.com/missing.mp3", false, false, null);
            services.run();
        }
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem("http://audio.example.com/page.mp3").state);
        assertTrue(services.broadcasts.stream().anyMatch(b -> String.valueOf(b.getStringExtra(P + "extra.FILE")).contains("text/html")));
        assertTrue(services.broadcasts.stream().anyMatch(b -> String.valueOf(b.getStringExtra(P + "extra.FILE")).contains("404")));
    }
}
