/*
 * Parameterized tests of the ten playlist managers, one run per row with the same steps. Each row
 * gives the manager class, its action prefix built from the screen name, its extras prefix built
 * from the package, and the setter and getter of that manager's playlist. Before each test a
 * receiver starts recording broadcasts as suffix or suffix:STATUS. A local server also becomes the
 * HTTP proxy and answers only requests for feeds.example.com. handle runs one job synchronously,
 * idles the looper and returns that job's broadcasts; storedStatus reads the status the manager
 * keeps in its preferences.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The ten managers' jobs through their own intents, as a screen sends them. Robolectric's shadows
 * stand in for the device (services, local broadcasts, app storage, preferences); a local HTTP
 * server serves the podcast feed that the arrays name, reached through http.proxyHost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two feed items: the first has a description and a typed enclosure, the second only an
     * enclosure URL. Expanding adds them after the array tracks, as items 3 and 4.
     */
    private static final String FEED = "<rss><channel><title>Feed</title><link>http://example.com/</link>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://audio.example.com/feed/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://audio.example.com/feed/2.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * {0} is the manager's simple name, which names each run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row(Audio573372_PlaylistManager.class, "com.example.player.Audio573372", "com.example.player",
                        Audio573372_PlaylistManager::setCurrentPlaylist, Audio573372_PlaylistManager::getCurrentPlaylist),
                row(Audio573374_PlaylistManager.class, "com.example.player.Audio573374", "com.example.player",
                        Audio573374_PlaylistManager::setCurrentPlaylist, Audio573374_PlaylistManager::getCurrentPlaylist),
                row(Audio573377_PlaylistManager.class, "com.example.faycelsghir.Audio573377", "com.example.faycelsghir",
                        Audio573377_PlaylistManager::setCurrentPlaylist, Audio573377_PlaylistManager::getCurrentPlaylist),
                row(Audio573378_PlaylistManager.class, "com.example.audioapp.Audio573378", "com.example.audioapp",
                        Audio573378_PlaylistManager::setCurrentPlaylist, Audio573378_PlaylistManager::getCurrentPlaylist),
                row(Audio573381_PlaylistManager.class, "com.example.player.Audio573381", "com.example.player",
                        Audio573381_PlaylistManager::setCurrentPlaylist, Audio573381_PlaylistManager::getCurrentPlaylist),
                row(Audio573383_PlaylistManager.class, "com.bravetra.faycelsghir.Audio573383", "com.bravetra.faycelsghir",
                        Audio573383_PlaylistManager::setSharedPlaylist, Audio573383_PlaylistManager::getSharedPlaylist),
                row(Audio573384_PlaylistManager.class, "com.example.audioapp.Audio573384", "com.example.audioapp",
                        Audio573384_PlaylistManager::setCurrentPlaylist, Audio573384_PlaylistManager::getCurrentPlaylist),
                row(Audio573386_PlaylistManager.class, "com.example.player.Audio573386", "com.example.player",
                        Audio573386_PlaylistManager::setCurrentPlaylist, Audio573386_PlaylistManager::getCurrentPlaylist),
                row(Audio573387_PlaylistManager.class, "com.example.player.Audio573387", "com.example.player",
                        Audio573387_PlaylistManager::setCurrentPlaylist, Audio573387_PlaylistManager::getCurrentPlaylist),
                row(Audio573388_PlaylistManager.class, "com.example.faycelsghir.Audio573388", "com.example.faycelsghir",
                        Audio573388_PlaylistManager::setCurrentPlaylist, Audio573388_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] row(Class<? extends IntentService> manager, String screen, String base,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        // For the first row the action prefix is "com.example.player.Audio573372.PlaylistManager."
        // and the extras prefix is "com.example.player.PlaylistManager.extra.".
        return new Object[] {manager.getSimpleName(), manager, screen + ".PlaylistManager.",
                base + ".PlaylistManager.extra.", setCurrent, getCurrent};
    }

    private final Class<? extends IntentService> manager;
    private final String prefix, extra;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final String filename;
    private HttpServer server;

    public PlaylistManagerTest(String name, Class<? extends IntentService> manager, String prefix, String extra,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
        // One file per manager, for example "Audio573372_PlaylistManager.json", under the app's
        // files directory.
        this.filename = name + ".json";
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                // Skips the prefix and the 10 characters of "broadcast.". A PLAYLIST_NOT_LOADED
                // broadcast whose STATUS is NOT_FOUND is therefore recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            // Through a proxy the Host header names the target host, so only feed requests get
            // 200. Anything else gets 404, though the body is still sent.
            exchange.sendResponseHeaders(exchange.getRequestHeaders().getFirst("Host").startsWith("feeds.example.com") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // HttpURLConnection reads these properties, so plain http requests go to this server
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stop() {
        // Cleared so later tests connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private IntentService start() {
        // Only created: jobs are run through handle, not on the service's worker thread.
        return Robolectric.buildIntentService(manager).create().get();
    }

    private Intent intent(String action) {
        // Every job gets the same FILENAME, so the save, load and stale checks all use one file.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(extra + "FILENAME", filename);
    }

    private List<String> handle(IntentService service, Intent intent) throws Exception {
        // Cleared per call, so the returned list holds only this job's broadcasts. Callers compare
        // it before the next handle.
        received.clear();
        // onHandleIntent is protected, so reflection needs access.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private String storedStatus() {
        // The preferences file is named by the action prefix without its final dot.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private Intent expandIntent() {
        // Every manager is given the Audio573372 arrays.
        return intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio573372_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio573372_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio573372_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio573372_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio573372/playlist";
        builder.ownerClassName = "com.bravetra.faycelsghir.Audio573372";
        Playlist registered = builder.build();
        // The playlist is registered with the manager and also set on a player, to show later that
        // both get the new object.
        setCurrent.accept(registered);
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.playlist = registered;

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(start(), expandIntent()));
        Playlist expanded = getCurrent.get();
        assertEquals(5, expanded.size());
        // The folder comes from the builder's path "Audio573372/playlist".
        assertEquals("Audio573372", expanded.folder);
        assertEquals("com.bravetra.faycelsghir.Audio573372", expanded.ownerClassName);
        assertEquals(true, expanded.getItem(0).isAsset());
        assertEquals(true, expanded.getItem(2).type.isLiveStream());
        assertEquals("http://audio.example.com/feed/1.mp3", expanded.getItem(3).url);
        assertEquals("First", expanded.getItem(3).description);
        assertEquals("Two", expanded.getItem(4).title);
        // The player now holds the expanded object itself, not a copy.
        assertSame(expanded, player.playlist);

        // The index set here is saved and has to come back on load.
        expanded.setCurrentIndex(3);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(start(), intent("SAVE")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                handle(start(), intent("LOAD").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L)));
        Playlist loaded = getCurrent.get();
        assertEquals(true, loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals("FRESH", storedStatus());
        assertSame(loaded, player.playlist);
    }

    @Test
    public void aMissingStaleOrBrokenFileIsNotLoaded() throws Exception {
        Intent load = intent("LOAD").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L);
        // With no file the load reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(start(), load));

        File file = new File(context.getFilesDir(), filename);
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"items\":[]}");
        }
        // 25 hours old is past the 24 hour limit, so the same valid content is reported STALE.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(start(), load));

        try (FileWriter out = new FileWriter(file)) {
            // Content that does not parse ends in ERROR_LOADING, which is also stored.
            out.write("not json");
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(start(), load));
        assertEquals("ERROR_LOADING", storedStatus());
    }

    @Test
    public void cancelStopsLaterJobsAndIsReportedOnce() throws Exception {
        setCurrent.accept(new Playlist.PlaylistBuilder("Audio573372/playlist", "Tracks").build());
        IntentService service = start();
        // The cancel goes through onStartCommand on this same instance, and both later jobs on it
        // report their own cancellation as a single ERROR.
        service.onStartCommand(intent("CANCEL"), 0, 1);

        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), handle(service, expandIntent()));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(service, intent("LOAD")));
        // The stored status is the one from the last cancelled job.
        assertEquals("CANCELLED_LOADING", storedStatus());
    }
}
