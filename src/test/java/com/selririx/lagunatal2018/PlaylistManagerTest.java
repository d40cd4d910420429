package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The six playlist managers' jobs, each run through the real IntentService, feeds served on 127.0.0.1:8089. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen numbers from which the manager class, action prefix and resource array names are
     * built.
     */
    private static final String[] SCREENS = {"447742", "447745", "447748", "447749", "447750", "447751"};
    /**
     * Extra names share this prefix across managers, whereas actions and broadcasts carry the
     * screen's own prefix.
     */
    private static final String X = "com.selririx.lagunatal2018.PlaylistManager.extra.";
    private static final String BASE = "http://127.0.0.1:8089/";
    /**
     * One day in milliseconds, used as the load age limit.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Released each time the feed handler holds a request, so a test can wait until a fetch has
     * begun.
     */
    private final Semaphore requested = new Semaphore(0);
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Counted down only in tearDown, so a held request waits until the test ends or 10 s pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server threads read it.
     */
    private volatile boolean holdFeed;
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", this::serveFeed);
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String n : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(n) + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Two episodes with an enclosure, one item without (no track). */
    private void serveFeed(HttpExchange exchange) throws IOException {
        // First path segment, such as Audio447745, so the episode URLs point into the folder that
        // was asked for.
        String folder = exchange.getRequestURI().getPath().split("/")[1];
        byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + BASE + folder + "/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notice</title><description>No sound</description></item>"
                + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + BASE + folder + "/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes("UTF-8");
        // While holding, signal the request and wait up to 10 s before answering; an interrupt or
        // write failure only closes the exchange.
        try {
            if (holdFeed) {
                requested.release();
                release.await(10, SECONDS);
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (InterruptedException | IOException e) {
            exchange.close();
        }
    }

    private static String prefix(String n) {
        return "com.selririx.lagunatal2018.Audio" + n + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String n) throws ClassNotFoundException {
        return (Class<? extends IntentService>) Class.forName("com.selririx.lagunatal2018.Audio" + n + "_PlaylistManager");
    }

    private int array(String n, String kind) {
        // Resource id of the array Audio<n>_track_<kind>, or 0 when no such array exists.
        return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String n, String action, String fileName) throws ClassNotFoundException {
        return new Intent(prefix(n) + "action." + action, null, app, manager(n)).putExtra(X + "FILENAME", fileName);
    }

    /** EXPAND of the tracks of screen {@code arrays}, over a seed list keyed as the screens key theirs. */
    private Intent expand(String n, String arrays) throws ClassNotFoundException {
        // Seeds the manager with an empty list keyed as the screen keys its own, which EXPAND
        // fills from the arrays of screen arrays, possibly another screen's.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio" + n + "/playlist_" + n;
        setCurrent(n, seed.build());
        // SAVE_AFTER_EXPANDING makes the job save as well, so PLAYLIST_EXPANDED is followed by
        // PLAYLIST_SAVED.
        return intent(n, "EXPAND", "Audio" + n + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array(arrays, "files")).putExtra(X + "TITLES_RES_ID", array(arrays, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(arrays, "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array(arrays, "types"));
    }

    /** Runs one intent on a new manager and returns the broadcasts it sent, as short names. */
    private List<String> run(String n, Intent intent) throws ClassNotFoundException {
        received.clear();
        // A new service for every intent, so only static state carries from one job to the next.
        handle(Robolectric.buildService(manager(n), intent).create().get(), intent);
        // Delivers the broadcasts the job posted.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Strips the screen prefix, leaving e.g. broadcast.PLAYLIST_SAVED.
            names.add(i.getAction().substring(prefix(n).length()));
        }
        return names;
    }

    private static void handle(IntentService service, Intent intent) {
        // onHandleIntent is protected, so it is reached through reflection and runs on the calling
        // thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    private static Playlist current(String n) throws ClassNotFoundException {
        // 447750's manager names it getLoadedPlaylist, 447748's and 447750's status reader is readStatus.
        return ReflectionHelpers.callStaticMethod(manager(n), n.equals("447750") ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    private static void setCurrent(String n, Playlist p) throws ClassNotFoundException {
        ReflectionHelpers.callStaticMethod(manager(n), n.equals("447750") ? "setLoadedPlaylist" : "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, p));
    }

    private PlaylistStatus status(String n) throws ClassNotFoundException {
        return ReflectionHelpers.callStaticMethod(manager(n), n.equals("447748") || n.equals("447750") ? "readStatus" : "getStatus",
                ClassParameter.from(ContextWrapper.class, app));
    }

    private String extra(int i, String name) {
        return received.get(i).getStringExtra(X + name);
    }

    private static String tracks(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            // One line per track of uri, title and stream info, so lists can be compared as text.
            s.append(p.getItem(i).uri).append(' ').append(p.getItem(i).title).append(' ').append(p.getItem(i).streamInfo).append('\n');
        }
        return s.toString();
    }

    @Test
    public void expandBuildsFetchesFeedsSavesAndLoadsBack() throws Exception {
        for (String n : SCREENS) {
            // Only 447742 and 447750 lack feed tracks; the others expand to 5 tracks, the rest to
            // 3.
            boolean feed = Playlist.isExpandable(app, array(n, "types"), array(n, "files"));
            assertEquals(n, !n.equals("447742") && !n.equals("447750"), feed);

            assertEquals(n, asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), run(n, expand(n, n)));
            Playlist expanded = current(n);
            assertEquals("Audio" + n + "/playlist_" + n, extra(0, "PLAYLIST_ID"));
            assertEquals("Audio" + n + "/playlist_" + n, expanded.id);
            assertEquals("Audio" + n, expanded.folder);
            assertEquals(n, feed ? 5 : 3, expanded.size());
            assertEquals("chime.ogg", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(0).isAsset());
            assertTrue(expanded.getItem(2).streamInfo.isLive());
            if (feed) {
                // The fifth line is Episode 2's enclosure as a REMOTE track; the item without an
                // enclosure gave none.
                assertEquals(BASE + "Audio" + n + "/e2.mp3 Episode 2 REMOTE", tracks(expanded).split("\n")[4]);
            }
            assertTrue(app.getFileStreamPath("Audio" + n + "_playlist.json").exists());

            // A one-day limit keeps the file just saved fresh.
            Intent load = intent(n, "LOAD", "Audio" + n + "_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", DAY);
            assertEquals(n, asList("broadcast.PLAYLIST_LOADED"), run(n, load));
            assertEquals(expanded.id, extra(0, "PLAYLIST_ID"));
            // Loading makes a new instance with the same tracks and sets the status to FRESH.
            assertNotSame(expanded, current(n));
            assertEquals(n, tracks(expanded), tracks(current(n)));
            assertEquals(PlaylistStatus.FRESH, status(n));
        }
    }

    @Test
    public void loadAndSaveReportWhatTheyFind() throws Exception {
        // Truncated JSON, shared by every screen, so that loading it fails to parse.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        for (String n : SCREENS) {
            String file = "Audio" + n + "_old.json";
            Playlist old = new Playlist.PlaylistExpander("Audio" + n + "/old", "Old")
                    .addTracks(new String[] {BASE + "a.mp3"}, new String[] {"A"}, new String[] {"a"}, new String[] {"remote"}).build();
            // Two days old, so a one-day limit finds it stale.
            old.timestamp -= 2 * DAY;
            setCurrent(n, old);
            assertEquals(n, asList("broadcast.PLAYLIST_SAVED"), run(n, intent(n, "SAVE", file)));
            assertEquals(file, extra(0, "FILENAME"));

            // Read back with no age limit and saved again, the list keeps its age.
            assertEquals(n, asList("broadcast.PLAYLIST_LOADED"), run(n, intent(n, "LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", 0L)));
            assertEquals(asList("broadcast.PLAYLIST_SAVED"), run(n, intent(n, "SAVE", file)));
            // Two days exceed the one-day limit: the list is not loaded and the status is STALE.
            assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED"), run(n, intent(n, "LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", DAY)));
            assertEquals("STALE", extra(0, "STATUS"));

            // A missing file, with no age limit given, reports NOT_FOUND.
            assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED"), run(n, intent(n, "LOAD", "missing.json")));
            assertEquals("NOT_FOUND", extra(0, "STATUS"));
            assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED"), run(n, intent(n, "LOAD", "broken.json")));
            assertEquals(n, "ERROR_LOADING", extra(0, "STATUS"));
            // An empty file name gives an ERROR broadcast, not a not-loaded one, with status
            // ERROR_LOADING.
            assertEquals(asList("broadcast.ERROR"), run(n, intent(n, "LOAD", "")));
            assertEquals("ERROR_LOADING", extra(0, "STATUS"));

            // With no current list SAVE fails, and the failure also stays in the stored status.
            setCurrent(n, null);
            assertEquals(asList("broadcast.ERROR"), run(n, intent(n, "SAVE", file)));
            assertEquals("ERROR_SAVING", extra(0, "STATUS"));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(n));
        }
    }

    @Test
    public void cancelStopsAFeedBeingRead() throws Exception {
        // Every feed request now blocks until released or 10 s pass, leaving time to cancel
        // mid-read.
        holdFeed = true;
        for (String n : SCREENS) {
            // Every manager expands screen 447745's list, whose feed the server holds back.
            Intent expand = expand(n, "447745");
            IntentService service = Robolectric.buildService(manager(n), expand).create().get();
            received.clear();
            // The job runs on its own thread, so this thread can cancel while the feed read
            // blocks.
            Thread worker = new Thread(() -> handle(service, expand));
            worker.start();
            // Waiting for the held request ensures the manager is mid-fetch, which the EXPANDING
            // status confirms.
            assertTrue(requested.tryAcquire(5, SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, status(n));
            // CANCEL arrives through onStartCommand on the test thread; the worker must end within
            // 5 s while the server still holds the response, so cancelling ends the read itself.
            service.onStartCommand(new Intent(prefix(n) + "action.CANCEL"), 0, 2);
            worker.join(5000);
            assertFalse(n, worker.isAlive());
            shadowOf(getMainLooper()).idle();
            // Exactly one broadcast, an ERROR with CANCELLED_EXPANDING, so nothing was expanded or
            // saved.
            assertEquals(n, 1, received.size());
            assertEquals(prefix(n) + "broadcast.ERROR", received.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", extra(0, "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(n));
        }
    }
}
