/*
 * Runs the cache service's downloads and deletes against an HTTP server that this test starts on a
 * free local port. The server picks its answer from the request path: "/missing" gets a 404,
 * "/page" gets an HTML content type, "/small" gets a 10-byte body, and every other path gets
 * `SOUND_BYTES`. Each test asks the service to download and then runs the queued downloader,
 * loader, saver or updater by hand. It then uses `await` until the broadcasts it recorded arrive,
 * and checks the files on disk and the cache items.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import static com.Free.Natural.Sounds.Ringtones.Effects.Hyena.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Downloads and deletes against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 200 KiB, which is 204800 bytes, for every sound that is not "small".
     */
    private static final int SOUND_BYTES = 200 * 1024;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
        // Port 0 lets the system choose a free port; `url` reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even the 404 answer sends a body, so the test shows that an error status alone keeps
            // the file from being kept.
            byte[] body = new byte[path.startsWith("/small") ? 10 : SOUND_BYTES];
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        controller = startCacheService();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void downloadsSoundsAndSavesCacheAfterLastDownload() throws Exception {
        List<Intent> downloaded = record("AudioCache.broadcast.DOWNLOADED");
        List<Intent> already = record("AudioCache.broadcast.ALREADY_IN_CACHE");
        List<Intent> saved = record("AudioCache.broadcast.SAVED");
        service.switchCache("downloads.cache", false);
        runStarted(AudioCacheLoader.class);

        // `download` accepts the request, but the item only reaches QUEUED until the downloader
        // runs.
        assertTrue(service.download(url("small.mp3")));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("small.mp3")).status);
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() == 1);
        // The 10-byte body from the "/small" path ends up at the item's path.
        assertEquals(10, new File(service.getItemPath(url("small.mp3"))).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("small.mp3")).status);
        // Finishing the last download starts a save of the cache file.
        runStarted(AudioCacheSaver.class);
        await(() -> saved.size() == 1);
        Thread.sleep(2);

        // A second request for a cached item is answered with ALREADY_IN_CACHE, carrying the
        // existing path, and no download.
        assertTrue(service.download(url("small.mp3")));
        await(() -> already.size() == 1);
        assertEquals(service.getItemPath(url("small.mp3")), already.get(0).getStringExtra(P + "extra.TO_PATH"));

        command(controller, new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url("laugh.mp3")));
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() == 2);
        assertEquals(SOUND_BYTES, new File(service.getItemPath(url("laugh.mp3"))).length());
        assertTrue(service.isItemAvailable(url("laugh.mp3")));
        // The ".part" temp file is gone once the download completes.
        assertFalse(new File(service.getItemTempPath(url("laugh.mp3"))).exists());
        // The cache is saved again after the last download.
        runStarted(AudioCacheSaver.class);
        await(() -> saved.size() == 2);
        // Loading the file from disk shows the second save included the new item.
        assertTrue(AudioCacheMap.load(app(), "downloads.cache").isAvailable(url("laugh.mp3")));

        // A download asked with overwrite fetches the cached file again, and the downloader is told so.
        command(controller, new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url("small.mp3"))
                .putExtra(P + "extra.OVERWRITE", true));
        // The OVERWRITE flag is passed on to the started downloader.
        assertTrue(shadowOf(app()).peekNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() == 3);
    }

    @Test
    public void refusedTypeAndHttpErrorKeepNoFile() throws Exception {
        List<Intent> errors = record("AudioCache.broadcast.ERROR");
        // "page.mp3" is refused for its HTML content type, and "missing.mp3" fails with a 404.
        assertTrue(service.download(url("page.mp3")));
        assertTrue(service.download(url("missing.mp3")));
        runStarted(FileDownloader.class);
        runStarted(FileDownloader.class);
        await(() -> errors.size() == 2);
        // Both failures leave the item in ERROR with neither a final file nor a temp file.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getItemPath(url(name))).exists());
            assertFalse(new File(service.getItemTempPath(url(name))).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileEndsInThatFile() throws Exception {
        List<Intent> downloaded = record("AudioCache.broadcast.DOWNLOADED");
        // The download is queued while "first.cache" is current, and then the cache switches to
        // "second.cache" before the downloader runs.
        service.switchCache("first.cache", false);
        runStarted(AudioCacheLoader.class);
        assertTrue(service.download(url("call.mp3")));
        service.switchCache("second.cache", false);
        runStarted(FileDownloader.class);
        runStarted(AudioCacheLoader.class);

        // The result for the file that is no longer current is written by an updater, which
        // appears only after the downloader and the loader have run.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        await(() -> downloaded.size() == 1);
        String path = downloaded.get(0).getStringExtra(P + "extra.TO_PATH");
        assertEquals(SOUND_BYTES, new File(path).length());
        // The finished item is recorded in "first.cache" on disk, not in the cache now loaded.
        CacheItem item = AudioCacheMap.load(app(), "first.cache").getItem(url("call.mp3"));
        assertEquals(path, item.path);
        assertTrue(item.complete);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertFalse(service.isItemCached(url("call.mp3")));
    }

    @Test
    public void deleteRemovesFileOrReportsFailure() throws Exception {
        List<Intent> downloaded = record("AudioCache.broadcast.DOWNLOADED");
        List<Intent> deleted = record("AudioCache.broadcast.DELETED");
        List<Intent> errors = record("AudioCache.broadcast.ERROR");
        assertTrue(service.download(url("whoop.mp3")));
        runStarted(FileDownloader.class);
        await(() -> downloaded.size() == 1);
        File file = new File(service.getItemPath(url("whoop.mp3")));

        // A delete removes the file but keeps the item, with `complete` false and status READY.
        command(controller, new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url("whoop.mp3")));
        await(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(service.getItem(url("whoop.mp3")).complete);
        assertEquals(CacheItem.Status.READY, service.getItem(url("whoop.mp3")).status);

        // A folder that holds a file can't be deleted.
        File folder = new File(service.getCacheDirectory(), "folder.mp3");
        assertTrue(new File(folder, "inside").mkdirs());
        service.cache.setPath("folder", folder.getPath());
        service.setItemComplete("folder", true);
        // `deleteItem` returns true here even though the delete fails; the failure arrives as an
        // ERROR broadcast.
        assertTrue(service.deleteItem("folder"));
        await(() -> errors.size() == 1);
        assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the failed delete, the item stays complete and available.
        assertTrue(service.isItemAvailable("folder"));
    }
}
