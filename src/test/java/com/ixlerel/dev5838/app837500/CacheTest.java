/*
 * Exercises FileDownloader, AudioCacheService, AudioCacheMap and AudioCacheUpdater against a local
 * HTTP server that serves a fixed 5000-byte body. Each service reports through local broadcasts,
 * which a receiver registered in setup records and actions() turns into short names for
 * assertions. Paths ending in missing.mp3, page.mp3 and slow.mp3 give a 404, an HTML content type
 * and a transfer held mid-way by two latches. Slow tests build their services by hand so a cancel
 * can be sent while bytes are still pending.
 */
package com.ixlerel.dev5838.app837500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the intent extras and of the two services' action names, as the services use
     * them.
     */
    private static final String EXTRA = "com.ixlerel.dev5838.app837500.extra.";
    private static final String DOWNLOADER = "com.ixlerel.dev5838.app837500.FileDownloader.";
    private static final String CACHE = "com.ixlerel.dev5838.app837500.AudioCache.";
    /**
     * Filled in setup with (byte) i, so the bytes run 0..127 then -128..-1 and repeat, letting a
     * comparison catch misplaced chunks.
     */
    private static final byte[] AUDIO = new byte[5000];

    private HttpServer server;
    private String base;
    /**
     * slowStarted opens once the slow handler has flushed its first 100 bytes; slowRelease lets it
     * send the remaining 4900.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Cache services made by startCache, destroyed after each test.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 asks the system for a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.mp3 answers with an HTML type carrying a charset parameter, for the
                // unacceptable-type check.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Content-Length is the full 5000 bytes even though the body goes out in two
                // writes.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO, 0, 100);
                body.flush();
                if (path.endsWith("slow.mp3")) {
                    slowStarted.countDown();
                    try {
                        // Waits at most 10 seconds, so a test that never releases still lets the
                        // handler finish.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                body.write(AUDIO, 100, AUDIO.length - 100);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every action the tests compare is registered here; an unregistered one would never reach
        // the recorder.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(DOWNLOADER + "broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "CANCELLED", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.ERROR");
        filter.addAction("com.ixlerel.dev5838.app837500.AudioCacheUpdater.broadcast.CANCELLED");
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        // Frees a handler still blocked on slow.mp3 before the server stops.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
    }

    /** The actions broadcast so far, without their prefixes, and forgets them. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps the text after the last dot. A FileDownloader action becomes
            // "FileDownloader.PROGRESS", a STATUS_CHANGE becomes "status " plus its STATUS extra,
            // such as "status QUEUED", and the rest stay bare. As a result, AudioCache's and
            // AudioCacheUpdater's SAVED both read "SAVED".
            String name = action.substring(action.lastIndexOf('.') + 1);
            actions.add(action.startsWith(DOWNLOADER) ? "FileDownloader." + name
                    : name.equals("STATUS_CHANGE") ? "status " + intent.getStringExtra(EXTRA + "STATUS") : name);
        }
        broadcasts.clear();
        return actions;
    }

    private Intent download(String url, String toPath) {
        // A FileDownloader request from a URL to a path, which the tests give as either a file or
        // a directory.
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", toPath);
    }

    @Test
    public void fileDownloaderFetchesIntoADirectoryUnderTheGuessedName() throws Exception {
        File dir = new File(app.getCacheDir(), "downloads");
        dir.mkdirs();
        // Given a directory, the file is named after the URL's last segment, track.mp3; the
        // request extra is copied onto every broadcast.
        ServiceHost.run(FileDownloader.class, download(base + "track.mp3", dir.getPath()).putExtra("request", "r1"));
        File file = new File(dir, "track.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        for (Intent broadcast : broadcasts) {
            assertEquals("r1", broadcast.getStringExtra("request"));
        }
        // The last broadcast carries the absolute path actually written.
        assertEquals(file.getAbsolutePath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED"), actions());
    }

    @Test
    public void fileDownloaderReportsErrorsAndKeepsAnExistingFile() throws Exception {
        File target = new File(app.getCacheDir(), "kept.mp3");
        // Without TO_PATH the service reports ERROR without ever broadcasting DOWNLOADING.
        ServiceHost.run(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "track.mp3"));
        ServiceHost.run(FileDownloader.class, download(base + "missing.mp3", target.getPath()));
        ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
        // The body is served as "text/html; charset=utf-8", and the listed type "text/html" still
        // rejects it, so the parameter doesn't stop the match.
        ServiceHost.run(FileDownloader.class, download(base + "page.mp3", target.getPath()).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertEquals(List.of("FileDownloader.ERROR", "FileDownloader.DOWNLOADING", "FileDownloader.ERROR", "FileDownloader.DOWNLOADING", "FileDownloader.ERROR"), actions());
        // None of the failed downloads left a file at the target.
        assertFalse(target.exists());

        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(1);
        }
        // With OVERWRITE false and the target present, only DOWNLOADED is sent and the one-byte
        // file stays as it was.
        ServiceHost.run(FileDownloader.class, download(base + "track.mp3", target.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(List.of("FileDownloader.DOWNLOADED"), actions());
        assertEquals(1, target.length());
    }

    @Test
    public void fileDownloaderCancelStopsTheTransfer() throws Exception {
        File target = new File(app.getCacheDir(), "slow.mp3");
        Intent request = download(base + "slow.mp3", target.getPath());
        // Built by hand with start id 1, so a cancel can arrive as start id 2 while the first
        // command's transfer is held after 100 bytes.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        controller.get().onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "slow.mp3"), 0, 2);
        // the service stopped itself: the host destroys it
        controller.destroy();
        slowRelease.countDown();
        // The partly written file must be removed once the held transfer is let go.
        awaitFileGone(target);
        assertTrue(actions().contains("FileDownloader.CANCELLED"));
    }

    @Test
    public void fileDownloaderLetsACancelOfAnotherDownloadPass() throws Exception {
        File target = new File(app.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download(base + "slow.mp3", target.getPath())).create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The cancel names other.mp3, so the slow.mp3 transfer carries on.
        controller.get().onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", base + "other.mp3"), 0, 2);
        slowRelease.countDown();
        // Idles up to 100 times until the service has called stopSelf with id 2, the last start id
        // it got, meaning both commands are handled.
        for (int i = 0; i < 100 && shadowOf(controller.get()).getStopSelfId() != 2; i++) {
            ServiceHost.idle();
        }
        ServiceHost.idle();
        assertEquals(List.of("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED"), actions());
        assertTrue(target.exists());

        // a cancel without extras stops whatever runs
        ServiceHost.run(FileDownloader.class, new Intent(DOWNLOADER + "action.CANCEL"));
        assertEquals(List.of("FileDownloader.CANCELLED"), actions());
    }

    /**
     * Idles up to 100 times while the file exists, then once more, and fails if the file is still
     * there.
     */
    private static void awaitFileGone(File file) throws Exception {
        for (int i = 0; i < 100 && file.exists(); i++) {
            ServiceHost.idle();
        }
        ServiceHost.idle();
        assertFalse(file.exists());
    }

    private AudioCacheService startCache() {
        // The controller is kept for teardown, and broadcasts sent while the service was created
        // are cleared so tests see only their own.
        caches.add(Robolectric.buildService(AudioCacheService.class).create());
        broadcasts.clear();
        return caches.get(caches.size() - 1).get();
    }

    private void send(AudioCacheService service, String action, String extra, String value) throws Exception {
        // Every command uses start id 1; ServiceHost.runStartedServices runs before the caller
        // asserts.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
        ServiceHost.runStartedServices();
    }

    @Test
    public void audioCacheDownloadsKeepsAndDeletesAnItem() throws Exception {
        AudioCacheService service = startCache();
        String url = base + "track.mp3";
        send(service, "DOWNLOAD", "FROM_URI", url);
        String path = service.getItemPath(url);
        // The item sits under the service's cache directory and holds exactly the served bytes.
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        List<String> actions = actions();
        assertTrue(actions.contains("DOWNLOADED"));
        // retainAll keeps list order, so this checks that the three status changes arrive in this
        // order among the other broadcasts.
        actions.retainAll(List.of("status QUEUED", "status DOWNLOADING", "status DOWNLOADED"));
        assertEquals(List.of("status QUEUED", "status DOWNLOADING", "status DOWNLOADED"), actions);

        send(service, "DOWNLOAD", "FROM_URI", url);
        // A second request for a cached URL reports status READY then ALREADY_IN_CACHE, and the
        // service leaves the foreground.
        assertEquals(List.of("status READY", "ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, "DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting removes both the file and the entry, reporting status READY before DELETED.
        assertEquals(List.of("status READY", "DELETED"), actions());
    }

    @Test
    public void audioCacheEndsFailedAndCancelledDownloads() throws Exception {
        AudioCacheService service = startCache();
        // the download fails after a switch to a file whose map lacks its key
        service.setCurrentFile("before-switch");
        // The download is queued under before-switch, then the current file changes before the
        // download runs; the service must still leave the foreground.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "missing.mp3"), 0, 1);
        service.setCurrentFile("after-switch");
        ServiceHost.runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, "DOWNLOAD", "FROM_URI", base + "missing.mp3");
        send(service, "DOWNLOAD", "FROM_URI", base + "page.mp3");
        // A 404 and an HTML body both leave the item in ERROR.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + "missing.mp3").status);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + "page.mp3").status);

        String slow = base + "slow.mp3";
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", slow), 0, 1);
        // The FileDownloader request the cache service started is taken from the application and
        // run by hand.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        ServiceHost.idle();
        service.cancelDownload(slow);
        // cancelDownload starts another FileDownloader command, the cancel, which is delivered
        // here as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        slowRelease.countDown();
        awaitFileGone(new File(service.getItemPath(slow)));
        // The item ends CANCELLED once the partial file is gone.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
    }

    @Test
    public void audioCacheSavesAndLoadsItsFile() throws Exception {
        AudioCacheService service = startCache();
        // The bound service's API sets the current file, as a client would.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        api.setCurrentFile("cache1");
        ServiceHost.runStartedServices();
        String url = base + "track.mp3";
        send(service, "DOWNLOAD", "FROM_URI", url);
        String path = service.getItemPath(url);
        // SAVE_CACHE writes the map into the app's files directory under the given name.
        send(service, "SAVE_CACHE", "FILENAME", "cache1");
        assertTrue(actions().contains("SAVED"));
        assertTrue(app.getFileStreamPath("cache1").exists());

        // a new process, and a new instance of the service
        caches.get(0).destroy();
        ServiceHost.runStartedServices();
        // With putCacheMap setting the map for cache1 to null, the restarted service's answers
        // below must come from the saved file.
        AudioCacheService.putCacheMap("cache1", null);
        AudioCacheService restarted = startCache();
        restarted.setCurrentFile("cache1");
        ServiceHost.runStartedServices();
        assertTrue(restarted.isCached(url));
        // The saved item path survives the restart unchanged.
        assertEquals(path, restarted.getItemPath(url));
        send(restarted, "LOAD_CACHE", "FILENAME", "cache1");
        assertTrue(actions().contains("LOADED"));
    }

    @Test
    public void audioCacheMergesAnotherFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://other/a.mp3", "/cache/a.mp3");
        other.setFlag("http://other/a.mp3", true);
        // cache2 is written straight to disk with one flagged entry, apart from any service.
        other.save(app, "cache2", new CancelSignal());
        AudioCacheService service = startCache();
        service.setCurrentFile("cache3");
        ServiceHost.runStartedServices();
        // Loading cache2 into the service working on cache3 merges its entries, and the loaded
        // file is deleted afterwards.
        service.requestLoad("cache2");
        ServiceHost.runStartedServices();
        assertTrue(service.isCached("http://other/a.mp3"));
        awaitFileGone(app.getFileStreamPath("cache2"));
    }

    @Test
    public void cacheMapDropsItsOldestEntryWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Created with 2 as the first argument and a listener that records each key and its done
        // flag; adding a third entry evicts the oldest, a.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(app.getCacheDir(), name);
            file.createNewFile();
            map.setPath(name, file.getPath());
        }
        assertEquals(List.of("a true"), deleted);
        assertFalse(map.hasItem("a"));
        // The evicted entry's file is deleted along with the entry.
        assertFalse(new File(app.getCacheDir(), "a").exists());
        try {
            // Loading a map file that doesn't exist throws FileNotFoundException rather than
            // yielding an empty map.
            map.load(app, "no-such-file", new CancelSignal());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
        Intent update = new Intent("com.ixlerel.dev5838.app837500.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other").putExtra(EXTRA + "KEY", "http://x/b.mp3").putExtra(EXTRA + "PATH", "/cache/b.mp3");
        // SET_DOWNLOADED writes the key and path into the named cache file, "other", and reports
        // SAVED.
        ServiceHost.run(AudioCacheUpdater.class, update);
        assertEquals(List.of("SAVED"), actions());
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, "other", new CancelSignal());
        assertTrue(map.contains("http://x/b.mp3"));
        assertEquals("/cache/b.mp3", map.getPath("http://x/b.mp3"));
        // The entry is recorded as DOWNLOADED, not only as a path.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("http://x/b.mp3"));

        // the host destroys the updater while it saves
        DestroyedWhileSaving updater = Robolectric.buildService(DestroyedWhileSaving.class).create().get();
        // onHandleIntent runs on the test thread, so the destroy inside openFileOutput happens
        // during this save, which then reports CANCELLED.
        updater.onHandleIntent(update);
        ServiceHost.idle();
        assertEquals(List.of("CANCELLED"), actions());

        // Without KEY the update reports ERROR.
        update.removeExtra(EXTRA + "KEY");
        ServiceHost.run(AudioCacheUpdater.class, update);
        assertEquals(List.of("ERROR"), actions());
    }

    /**
     * Calls onDestroy as soon as the updater opens its output file, so destruction lands after
     * saving has begun and before anything is written.
     */
    static class DestroyedWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }
}
