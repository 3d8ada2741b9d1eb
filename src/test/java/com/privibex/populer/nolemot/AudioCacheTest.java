/*
 * Runs AudioCacheService and FileDownloader against an in-process HttpServer on a loopback port,
 * with a new server and service for each test. Each test switches the service to its own cache
 * file name, issues requests through onStartCommand, and then calls the Services helpers to run
 * what was started, to wait on conditions with await and to collect broadcasts by action with
 * record. Assertions read the service's items, the files at their paths, the Accept headers the
 * server received and the saved cache files read back through AudioCacheLoader. A latch holds the
 * second half of /slow.mp3 until a test or tearDown releases it.
 */
package com.privibex.populer.nolemot;

import static com.privibex.populer.nolemot.Services.app;
import static com.privibex.populer.nolemot.Services.await;
import static com.privibex.populer.nolemot.Services.handle;
import static com.privibex.populer.nolemot.Services.record;
import static com.privibex.populer.nolemot.Services.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService with its loader, saver, updater and FileDownloader, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Only the bytes matter: every .mp3 and .html path sends them as its body, and the download
     * test compares the cached file with them byte for byte.
     */
    static final byte[] SONG = "ID3 not really an mp3".getBytes();
    static final String PROGRESS = "com.privibex.populer.nolemot.FileDownloader.broadcast.PROGRESS";
    static final String AUTOPLAY = "com.privibex.populer.nolemot.extra.AUTOPLAY";

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of one, so a single countDown from a test or tearDown releases every /slow.mp3
     * handler waiting on it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private AudioCacheService service;

    /** Serves *.mp3 as audio, *.html as a page, /slow.mp3 in two parts, anything else as 404. */
    static HttpServer serve(final List<String> accepted, final CountDownLatch slowRelease)
            throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back through getAddress; a
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // Records the Accept header of every request, null when it has none, so tests can
            // check both what was asked for and how many requests arrived.
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            OutputStream body = exchange.getResponseBody();
            if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // 3 << 20 declares 3145728 bytes; 5 << 19 sends 2621440 of them at once and 1 <<
                // 19 the other 524288 after the release, so the two parts add up to the declared
                // length.
                exchange.sendResponseHeaders(200, 3 << 20);
                body.write(new byte[5 << 19]);
                body.flush();
                try {
                    // Waits at most ten seconds; if the latch is not released by then the handler
                    // writes the rest anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    // Writing after the client has closed throws IOException, which the catch
                    // swallows so the handler still reaches close.
                    body.write(new byte[1 << 19]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            } else if (path.endsWith(".mp3") || path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                // Both types get status 200 and the same body, so only the Content-Type tells a
                // page from a song.
                exchange.sendResponseHeaders(200, SONG.length);
                body.write(SONG);
            } else {
                // -1 means no body; any other path, such as /missing, gets a 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // A cached pool lets new requests run while a /slow.mp3 handler is still blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent request(String action, String url) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    @Before
    public void setUp() throws Exception {
        // Reset happens before anything else, then a new server and a created but not yet started
        // service for each test.
        Services.reset();
        server = serve(accepted, slowRelease);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases the latch before stopping, so a blocked /slow.mp3 handler finishes instead of
        // waiting out its ten seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Switches to the given cache file, requests the path and runs what the request started;
     * returns the full URL, which is the item's key.
     */
    private String download(String cacheFile, String path) throws Exception {
        service.switchCache(cacheFile);
        String url = url(server, path);
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
        runStarted(service);
        return url;
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception {
        List<Intent> seen = record(PROGRESS, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        service.switchCache("downloads.cache");
        String url = url(server, "/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), 0);
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, url).putExtra(AUTOPLAY, true)
                .putExtra(AUTOPLAY + "_INTENT", autoplay), 0, 1);
        runStarted(service);

        assertEquals(Collections.singletonList("audio/*"), accepted);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(url).status);
        // Expected order: a progress broadcast carrying the full 21 bytes, then DOWNLOADED, then
        // SAVED; the autoplay PendingIntent is expected as the first broadcast the application
        // sent.
        assertEquals(PROGRESS, seen.get(0).getAction());
        assertEquals(SONG.length, seen.get(0).getLongExtra("com.privibex.populer.nolemot.extra.PROGRESS_BYTES", 0));
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, seen.get(1).getAction());
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals(AudioCacheService.BROADCAST_SAVED, seen.get(2).getAction());
        assertTrue(AudioCacheLoader.readMap(app(), "downloads.cache").isCached(url));

        // The same URL again is expected to be answered from the cache: ALREADY_IN_CACHE, still a
        // single server request, and the foreground state stopped.
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, url), 0, 2);
        Services.idle();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, seen.get(3).getAction());
        assertEquals(1, accepted.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pagesAndMissingFilesAreRefused() throws Exception {
        // Both go to one cache file: the .html path answers 200 as text/html and /missing answers
        // 404; each is expected to end as ERROR with no file at its path.
        String page = download("refused.cache", "/page.html");
        String missing = download("refused.cache", "/missing");
        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        List<Intent> progress = record(PROGRESS);
        service.switchCache("cancel.cache");
        // Drains what the cache switch started, so the next started service read below is the
        // download's own.
        runStarted(service);
        final String url = url(server, "/slow.mp3");
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
        Intent download = shadowOf(app()).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // At least one progress broadcast means the first 2621440 bytes are being read while the
        // rest is held back.
        await(() -> !progress.isEmpty());

        // cancelDownload is expected to start FileDownloader again with a cancel intent, which is
        // handed by hand to the same running instance.
        service.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        downloader.destroy();
        // The server is released only after destroy, so the download ends through cancellation and
        // not by reaching the end of the body.
        slowRelease.countDown();
        final File file = new File(service.getItemPath(url));
        // The partial file is removed off the test thread, so the test waits for it before
        // checking CANCELLED.
        await(() -> !file.exists());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(url).status);
    }

    @Test
    public void cancelWithNothingToMatchStopsWithoutAnError() throws Exception {
        List<Intent> seen = record("com.privibex.populer.nolemot.FileDownloader.broadcast.CANCELLED",
                "com.privibex.populer.nolemot.FileDownloader.broadcast.ERROR");
        // A downloader with no download running receives the cancel.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent cancel = new Intent("com.privibex.populer.nolemot.FileDownloader.action.CANCEL");
        downloader.onStartCommand(cancel, 0, 1);
        // IntentService queues every start, so the cancel reaches onHandleIntent too.
        handle(downloader, cancel);
        // Exactly one CANCELLED broadcast and no ERROR.
        assertEquals(Collections.singletonList("com.privibex.populer.nolemot.FileDownloader.broadcast.CANCELLED"),
                Services.actions(seen));
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCannot() throws Exception {
        String url = download("delete.cache", "/song.mp3");
        List<Intent> seen = record(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);
        File file = new File(service.getItemPath(url));
        service.onStartCommand(request(AudioCacheService.ACTION_DELETE, url), 0, 2);
        // Deletion finishes off the test thread, so each step waits for its broadcast count to
        // rise.
        await(() -> seen.size() == 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, seen.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));

        // A directory with a file in it can't be deleted as one file.
        String other = url(server, "/folder.mp3");
        // Marked downloaded without any download, so its path can be made into a directory that
        // holds a file.
        service.setItemDownloaded(other, true);
        File folder = new File(service.getItemPath(other));
        assertTrue(new File(folder, "inside").mkdirs());
        service.onStartCommand(request(AudioCacheService.ACTION_DELETE, other), 0, 3);
        await(() -> seen.size() == 2);
        // The error message names the path that could not be deleted.
        assertEquals("Unable to delete " + folder.getPath(),
                seen.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        // A removal that ends after the service is destroyed still updates the cache file's map.
        String late = download("delete.cache", "/late.mp3");
        service.onStartCommand(request(AudioCacheService.ACTION_DELETE, late), 0, 4);
        // Destroyed right after the request; the third broadcast still arrives and the map kept
        // under the file name must no longer hold the item.
        service.onDestroy();
        await(() -> seen.size() == 3);
        assertFalse(AudioCacheService.getCacheMap("delete.cache").isCached(late));
    }

    @Test
    public void savedCacheLoadsBackAndTakesInUpdates() throws Exception {
        String url = url(server, "/saved.mp3");
        service.switchCache("saved.cache");
        runStarted(service);
        service.setItemDownloaded(url, true);
        service.setItemStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With ONLY_IF_CHANGED, the first save after the changes starts one service and the
        // second, with nothing changed since, starts none.
        service.onStartCommand(saveIfChanged, 0, 2);
        assertEquals(1, runStarted(service).size());
        service.onStartCommand(saveIfChanged, 0, 3);
        assertTrue(runStarted(service).isEmpty());

        // Putting null under the name drops the map held in memory, so the second service has to
        // read saved.cache from the file.
        AudioCacheService.putCacheMap("saved.cache", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.switchCache("saved.cache");
        runStarted(other);
        assertTrue(other.isItemCached(url));

        // AudioCacheUpdater records a download in the file; ACTION_LOAD_CACHE reads it in.
        AudioCacheService.putCacheMap("saved.cache", null);
        String later = url(server, "/later.mp3");
        // AudioCacheUpdater writes the download into saved.cache; the other service's map does not
        // see it until ACTION_LOAD_CACHE reads the file again, after which both items are present.
        handle(AudioCacheUpdater.class, new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED)
                .putExtra("com.privibex.populer.nolemot.extra.AUDIO_CACHE_FILENAME", "saved.cache")
                .putExtra("com.privibex.populer.nolemot.extra.KEY", later));
        assertFalse(other.isItemCached(later));
        other.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 2);
        runStarted(other);
        assertTrue(other.isItemCached(later));
        assertTrue(other.isItemCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first.cache");
        runStarted(service);
        String url = url(server, "/song.mp3");
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
        // The download request is taken before the switch, so when it is handled after the switch
        // it is expected to start AudioCacheUpdater for first.cache and leave the current map of
        // second.cache without the item.
        Intent download = shadowOf(app()).getNextStartedService();
        service.switchCache("second.cache");
        runStarted(service);

        handle(FileDownloader.class, download);
        List<Intent> updates = runStarted(service);
        assertEquals(AudioCacheUpdater.class.getName(), updates.get(0).getComponent().getClassName());
        assertTrue(AudioCacheLoader.readMap(app(), "first.cache").isCached(url));
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void preloadMergesAnotherFileOnce() throws Exception {
        String early = url(server, "/early.mp3");
        String late = url(server, "/late.mp3");
        service.switchCache("preloaded.cache");
        runStarted(service);
        service.setItemDownloaded(early, true);
        service.switchCache("main.cache");
        runStarted(service);
        service.setItemDownloaded(late, true);

        // Merging preloaded.cache into main.cache starts one service, keeps both items and removes
        // the preloaded file; a second preload of that name has no file left and starts nothing.
        service.preloadCache("preloaded.cache");
        assertEquals(1, runStarted(service).size());
        assertTrue(service.isItemCached(early));
        assertTrue(service.isItemCached(late));
        await(() -> !app().getFileStreamPath("preloaded.cache").exists());
        service.preloadCache("preloaded.cache");
        assertTrue(runStarted(service).isEmpty());
    }

    @Test
    public void fullCacheDropsItsEldestItemAndFile() throws Exception {
        List<Intent> deleted = record(AudioCacheService.BROADCAST_DELETED);
        // A map for two items: the third DOWNLOADED item is expected to evict the first, delete
        // its file and broadcast DELETED with its URL.
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(2, null));
        service.switchCache("small.cache");
        String eldest = url(server, "/1.mp3");
        service.setItemStatus(eldest, CacheItem.CacheItemStatus.DOWNLOADED);
        File file = new File(service.getItemPath(eldest));
        // A real file at the eldest item's path, so its deletion can be observed.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        service.setItemStatus(url(server, "/2.mp3"), CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemStatus(url(server, "/3.mp3"), CacheItem.CacheItemStatus.DOWNLOADED);
        Services.idle();

        assertFalse(service.hasItem(eldest));
        assertFalse(file.exists());
        assertEquals(eldest, deleted.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void boundCallsAnswerFromTheCurrentMap() {
        service.switchCache("bound.cache");
        String url = url(server, "/bound.mp3");
        // Bound calls change the current map at once, with no started service to run.
        service.setItemProgressStatus(url, 40, CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(40, service.getItem(url).progress);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, service.getItem(url).status);
        service.setItemProgress(url, 60);
        assertEquals(60, service.getItem(url).progress);
        assertFalse(service.isItemCached(url));
        service.setItemDownloaded(url, true);
        assertTrue(service.isItemCached(url));
        // The item's path lies under the current cache directory, and its temp path is expected
        // empty.
        assertTrue(service.getItemPath(url).startsWith(service.getCurrentCacheDir() + "/"));
        assertEquals("", service.getItemTempPath(url));

        // Answers come only from the current file's map, so after the switch the item is not
        // cached.
        service.switchCache("bound2.cache");
        assertFalse(service.isItemCached(url));
    }
}
