/*
 * Launches the app's launcher activities under Robolectric and prints what each one shows. start()
 * first calls host(), which starts a local HTTP server, routes plain HTTP through it, pre-binds
 * the two audio services and fixes media and AsyncTask behaviour; host() must run before any
 * screen opens, or the screen's bindService calls find no registered binder. Each matching screen
 * then goes through launch(), which opens it and drains its started services with run(), and
 * rows() lays out its list. The static server, bound, screens and requests are shared across these
 * calls, and unhost() resets them after each test.
 */
package com.bravetra.faycelsghir;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: {@code mvn -B test -Dtest=StartScreen -Dscreen=Audio573372} starts the named screen
 * (without -Dscreen, every launcher screen) through its launcher intent, as the manifest's
 * MAIN/LAUNCHER entries resolve it, and prints what it shows. Robolectric is the host: its shadows
 * stand in for the device (the media player plays any source as a one-minute track); this class
 * binds the services the screen binds, runs the services it starts (an IntentService's
 * onHandleIntent in place of its worker thread) and AsyncTasks at once, and a local HTTP server
 * on 127.0.0.1 stands in for the network (example.com through http.proxyHost): a podcast feed for
 * *.xml, a live stream's status page for /7.html, a short track for anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /**
     * Two items, each with an enclosure; only the first has a description.
     */
    static final String FEED = "<rss><channel><title>Feed</title><item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://audio.example.com/feed/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://audio.example.com/feed/2.mp3\"/></item></channel></rss>";
    static final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets run() deliver start commands to the same instance the screen bound to, instead of
     * creating a second one.
     */
    static final Map<Class<?>, Service> bound = new HashMap<>();
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * A copy-on-write list, because the handler adds entries on the server's own thread while the
     * test thread may read them.
     */
    static final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    static HttpServer server;

    /** Serves the network, binds the services and plays any media source. */
    static void host() throws Exception {
        // Port 0 makes the system choose a free port, which is read back for the proxy setting
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Prefixing the Host header keeps the target host in each entry, since every request
            // arrives at this one server through the proxy.
            String path = exchange.getRequestURI().getPath(), request = exchange.getRequestHeaders().getFirst("Host") + path;
            requests.add(request);
            byte[] body = path.endsWith(".xml") ? FEED.getBytes("UTF-8") : path.endsWith("7.html")
                    ? "<html><body>5,1,10,100,7,128,Song, title</body></html>".getBytes("UTF-8") : new byte[4000];
            // Any request whose host or path contains "missing" gets a 404, still with the body
            // chosen above.
            exchange.sendResponseHeaders(request.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only the http.* properties are set, so this routing covers plain HTTP connections only.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The registration pairs this intent with the service's binder, so it must be in place
        // before the screen binds.
        bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // Every source reports a 60000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run synchronously on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void bind(Class<? extends Service> type, Intent intent) {
        // create() has already called onCreate when onBind is called on the next lines.
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @After
    public void stop() {
        unhost();
    }

    static void unhost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        // Screens are torn down before the services they are bound to are destroyed.
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
        for (Service service : bound.values())
            service.onDestroy();
        bound.clear();
        requests.clear();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs what was started until nothing more is, and delivers the results. */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        idle();
        // Each pass takes one started-service intent, and idle() then runs whatever that handling
        // posted, which may queue further starts. The loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = bound.get(type);
            if (service != null) {
                // Action-less start intents for a bound service are skipped; the others get flags
                // 0 and start id 1.
                if (intent.getAction() != null)
                    service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // getDeclaredMethod finds the method only if the class itself declares it, not a
                // superclass.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            }
        }
    }

    static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity launch(String className) throws Exception {
        // run() comes after open(), so what the screen started has finished before callers read
        // its views.
        Activity screen = open(className);
        run();
        return screen;
    }

    /** Starts the screen through its launcher intent; what it starts is left queued. */
    static Activity open(String className) throws Exception {
        // The explicit class name makes this a direct start, while action and category keep
        // getIntent() equal to a real launcher start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, className);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent);
        // setup() takes the screen through create, start, resume and visible; the controller is
        // kept so unhost() can destroy it.
        screens.add(screen.setup());
        return screen.get();
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A 480×4000 layout makes the RecyclerView create a child for each row that fits in that
        // height; rows past it are not returned.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start() throws Exception {
        host();
        String screen = System.getProperty("screen");
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        int started = 0;
        for (ResolveInfo entry : entries) {
            // The property is matched as a suffix after a dot, so "Audio573372" matches a class
            // ending in ".Audio573372" but not one ending in "XAudio573372".
            if (screen != null && !entry.activityInfo.name.endsWith("." + screen))
                continue;
            started++;
            Activity activity = launch(entry.activityInfo.name);
            List<String> rows = rows(activity);
            // The player part is printed only for screens that have track_title, with the modes
            // read from the preferences file and defaults SEQUENTIAL and OFF.
            System.out.println(activity.getTitle() + "\n  rows: " + rows + (activity.findViewById(R.id.track_title) == null ? "" : "\n  now playing: " + text(activity, R.id.track_title)
                    + ", play " + (shown(activity, R.id.play) ? "shown" : "hidden") + ", pause " + (shown(activity, R.id.pause) ? "shown" : "hidden")
                    + ", shuffle " + activity.getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL")
                    + ", repeat " + activity.getSharedPreferences("com.bravetra.faycelsghir.AudioActivity", 0).getString("REPEAT_MODE", "OFF")
                    + ", time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)));
            // Each launched screen must show at least one row.
            assertFalse(rows.isEmpty());
        }
        // Fails when the filter matched no launcher entry.
        assertTrue("no launcher screen " + (screen != null ? screen : ""), started > 0);
    }
}
