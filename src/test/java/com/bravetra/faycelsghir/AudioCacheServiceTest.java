/*
 * Tests for the offline audio cache, run synchronously on the test thread. bind() reads the
 * service from its binder, and started() then picks the shared index and runs the loader that
 * choice queues. From there each test calls cache methods or sends intents and drains the queued
 * services in order with runNext, which checks each one's class, runs its job and idles the main
 * looper. The receiver appends every local broadcast to the broadcasts list, and last() and
 * states() read from it. tearDown destroys every bound controller and clears both index
 * registrations, because that registration outlives a single test.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The offline cache through AudioCacheService's binder and intents, as a screen uses them, against
 * a local HTTP server on 127.0.0.1. Robolectric stands in for the device: its shadows record the
 * services the cache starts (the test then runs each one, calling onHandleIntent in place of
 * IntentService's worker thread), report the network as connected, hold the notifications and run
 * the main looper that delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra names and actions. The service's intents are matched on these exact
     * strings, so a typo here makes getStringExtra return null.
     */
    private static final String X = "com.example.player.extra.";
    private static final String ACTION = "com.example.player.AudioCache.action.";
    private static final String INDEX = "audio_cache.dat";
    /**
     * One shared buffer, refilled with 7s in setUp. The server sends it in two halves of 100000 /
     * 2 = 50000 bytes each, and the download tests compare the stored file against it byte for
     * byte.
     */
    private static final byte[] TRACK = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, but only while the main looper is idled, since that is when the
     * local broadcasts reach the receiver.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Holds a /slow response after its first half. Counting it down lets the server finish;
     * without it the handler waits 5 seconds and then sends the rest anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte)7);
        // Port 0 lets the system pick a free port, and base is built from whichever port it gave.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Any path starting with /missing gets a 404 with no body, which is what the -1 length
            // below means; every other path gets the full 100000 bytes.
            boolean found = !path.startsWith("/missing");
            // /page paths are labelled text/html so that the download is refused on its type, not
            // on its status.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    // Flushing the first half before a /slow pause lets the client start writing
                    // its .part file, which the cancel test waits to see.
                    out.write(TRACK, 0, TRACK.length / 2);
                    out.flush();
                    if (path.startsWith("/slow"))
                        release.await(5, TimeUnit.SECONDS);
                    out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
                }
            } catch (InterruptedException | IOException e) {
                // the client left: a cancelled or refused download
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Same prefix for each action, so last() can match on the suffix alone.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.example.player.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Destroys the services that bind() created, including any left behind by a failing test.
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registration is static, so each index name used here is reset to null before the
        // next test binds again.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache("a.dat", null);
        server.stop(0);
    }

    /** Bound as a screen binds it: the service is read from the ServiceBinder's serviceRef. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind on the created service yields a ServiceBinder; the service comes from its
        // serviceRef.
        return (AudioCacheService)((ServiceBinder<?>)controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** On the shared index, which is not there yet (FILE_NOT_FOUND). */
    private AudioCacheService started() throws Exception {
        AudioCacheService cache = bind();
        // Choosing an index queues an AudioCacheLoader, and runNext runs it; the cache is empty
        // because the file does not exist yet.
        cache.setCurrentFile(INDEX);
        runNext(AudioCacheLoader.class);
        return cache;
    }

    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            // A fresh instance is built from the queued intent, and its onHandleIntent runs right
            // here, so the job has finished before handle returns.
            Service service = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is protected, so reflection needs access.
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is also a ReflectiveOperationException, so an exception
            // thrown inside the job fails the test here too.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runNext(Class<?> expected) {
        // Pops the oldest intent the app started, or null if there is none. Queued services
        // therefore run in the order they were started, and an unexpected class fails on the next
        // assert.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("expected " + expected.getSimpleName() + " to be started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        handle(intent);
        idle();
    }

    private Intent last(String action) {
        // Searches newest first. Matching on "." + action means "DOWNLOADED" picks a
        // broadcast.DOWNLOADED intent and never ALREADY_IN_CACHE.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("." + action))
                return broadcasts.get(i);
        return null;
    }

    private List<String> states() {
        // Keeps the first-seen order and drops repeats. For example QUEUED, DOWNLOADING,
        // DOWNLOADING, DOWNLOADED becomes [QUEUED, DOWNLOADING, DOWNLOADED].
        LinkedHashSet<String> states = new LinkedHashSet<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".STATUS_CHANGE"))
                states.add(intent.getStringExtra(X + "STATUS"));
        return new ArrayList<>(states);
    }

    /** A download through the downloader; when it ends the count of downloads drops and the index is saved. */
    private void fetch(AudioCacheService cache, String url) {
        assertTrue(cache.download(url));
        runNext(FileDownloader.class);
        // The saver is queued only after the downloader has run, so the two run in that order.
        runNext(AudioCacheSaver.class);
    }

    @Test
    public void downloadStoresTheTrackAndSavesTheIndex() throws Exception {
        AudioCacheService cache = started();
        String url = base + "/track.mp3";
        // Same path a screen takes: a DOWNLOAD action with the URL in FROM_URI, under start id 1.
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
        runNext(FileDownloader.class);

        String path = cache.getItemPath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The server records the Accept header of the last request, which here is the
        // downloader's.
        assertEquals("audio/*", accept);
        assertTrue(cache.isItemInCache(url));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        runNext(AudioCacheSaver.class);
        assertNotNull(last("SAVED"));
        // Reads the saved index straight from app storage, not through the service, so the test
        // shows the save reached disk.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath(INDEX)).isInCache(url));

        // Already cached: no download, and the count of downloads is left as it was, so the
        // next download's end still drops the foreground state and saves the index.
        assertTrue(cache.download(url));
        // An already cached item starts no service and only broadcasts, so idling is enough.
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        fetch(cache, base + "/other.mp3");
        // The other download's end stops the foreground state; it could not if the cached call had
        // raised the count.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void autoplayIsSentOnceAndTheOtherIndexRecordsTheDownload() throws Exception {
        AudioCacheService cache = bind();
        cache.setCurrentFile("a.dat");
        runNext(AudioCacheLoader.class);
        String url = base + "/track.mp3";
        // Sent through the app's broadcasts, where the test counts it afterwards.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);
        assertTrue(cache.downloadItem(url, false, true, play));
        // The downloader's intent is held back, not run, so the index switch below happens while
        // the track is still on its way.
        Intent download = shadowOf(app).getNextStartedService();

        // Before the track arrives the screen switches to the shared index and plays it there.
        cache.setCurrentFile(INDEX);
        // Switching saves the old index before loading the new one, in that order.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
        // Runs the held download only now, against the index chosen after it was queued.
        handle(download);
        idle();
        // After the download, a save is queued and then an AudioCacheUpdater, which are drained in
        // that order.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheUpdater.class);

        int plays = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            plays += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        // Exactly one: PLAYING on the new index does not lead to a second autoplay.
        assertEquals(1, plays);
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("a.dat")).isInCache(url));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = started();
        String url = base + "/slow.mp3";
        assertTrue(cache.download(url));
        Intent download = shadowOf(app).getNextStartedService();
        // Run on its own thread, because /slow blocks mid-body and handle() would block the test
        // thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        File part = new File(cache.getItemPath(url) + ".part");
        // Polls for up to 500 × 10 ms = 5 s for the partly written file.
        for (int i = 0; i < 500 && !part.exists(); i++)
            Thread.sleep(10);
        assertTrue("download under way", part.exists());

        cache.cancelDownload(url);
        // cancelDownload queues another FileDownloader intent. It goes through startCommand on a
        // new instance, under start id 2, while the worker is still inside its job.
        Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        // Frees the server so the worker's blocked read can end before the join.
        release.countDown();
        worker.join(5000);
        idle();
        // The worker's own result must not overwrite the cancel: the item ends CANCELLED with
        // neither file left.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemInfo(url).state);
        assertFalse(part.exists());
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        AudioCacheService cache = started();
        String url = base + "/track.mp3";
        fetch(cache, url);
        String path = cache.getItemPath(url);
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // Deletion's broadcast arrives asynchronously, so the test sleeps and idles for up to 5 s
        // until it appears.
        for (int i = 0; i < 500 && last("DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemInCache(url));
    }

    @Test
    public void httpErrorAndRefusedTypeEndInErrorWithoutFile() throws Exception {
        AudioCacheService cache = started();
        // Each case pairs a path with text its error message must contain: the 404 status, or the
        // refused content type.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            fetch(cache, url);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemInfo(url).state);
            assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(c[1]));
            assertEquals(url, last("ERROR").getStringExtra(X + "FILE"));
            // Neither the final file nor the .part file may remain after a failed download.
            assertFalse(new File(cache.getItemPath(url)).exists());
            assertFalse(new File(cache.getItemPath(url) + ".part").exists());
        }
    }

    @Test
    public void indexIsSavedAndLoadedAgainKeepingEarlierItems() throws Exception {
        AudioCacheService first = started();
        // Sets a state and progress on item "a" that the reload must restore.
        first.setItemStatus("a", CacheItem.CacheState.PAUSED);
        first.setItemProgress("a", 40);
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals(INDEX, last("SAVED").getStringExtra(X + "FILENAME"));
        // Removed from the list so that tearDown does not destroy it a second time.
        services.remove(0).destroy();
        AudioCacheService.registerCache(INDEX, null);
        // Drops intents left over from the first run, so the next runNext sees the new loader.
        shadowOf(app).clearStartedServices();

        // A new run: an item is set before the index is chosen, and is kept once the index loads.
        AudioCacheService second = bind();
        // Set before any index is chosen; the loaded index is merged with it, not put in its
        // place.
        second.setItemStatus("b", CacheItem.CacheState.PLAYING);
        second.setCurrentFile(INDEX);
        runNext(AudioCacheLoader.class);
        assertEquals(INDEX, last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheState.PAUSED, second.getItemInfo("a").state);
        assertEquals(40, second.getItemInfo("a").progress);
        assertEquals(CacheItem.CacheState.PLAYING, second.getItemInfo("b").state);
    }

    @Test
    public void mergeAndDeleteTakesInAScreensOldIndexOnce() throws Exception {
        // An index saved under the name a screen's own index file uses, holding one PAUSED item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("a", CacheItem.CacheState.PAUSED);
        File oldFile = app.getFileStreamPath("Audio573372_cache.dat");
        old.save(oldFile);

        AudioCacheService cache = started();
        // Merging starts a loader, which takes the old file's items into the current cache.
        cache.mergeAndDelete("Audio573372_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemInfo("a").state);
        // The old file is deleted asynchronously, so the test polls for up to 5 s.
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(oldFile.exists());
        // A second merge of the same name starts no service at all.
        cache.mergeAndDelete("Audio573372_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
