/*
 * Exercises the download cache through AudioCacheService and the IntentServices it starts, against
 * a small HTTP server on the loopback address. The service's calls start FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater; the test takes each start in order with
 * next and runs its job, inline through run or on the real worker in the cancel cases. Results are
 * read from the local broadcasts the recorder keeps, the notification manager, the files written
 * and the service's index. The slow route and two latches let a test act while a transfer is half
 * done.
 */
package com.selririx.lagunatal2018;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The download cache's jobs, through AudioCacheService and the services it starts, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extra keys, the service's actions and its local broadcasts.
     */
    private static final String X = "com.selririx.lagunatal2018.extra.";
    private static final String ACTION = "com.selririx.lagunatal2018.AudioCache.action.";
    private static final String CACHE = "com.selririx.lagunatal2018.AudioCache.broadcast.";
    /**
     * 3000 bytes, filled in setUp with a repeating 0 to 255 pattern, so a short or reordered copy
     * fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the slow route once half the body is sent; a test waits on it before
     * cancelling.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Counted down by a test to let the slow route send the rest; the route waits at most 5
     * seconds for it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The download notification as it stood at the latest progress broadcast, kept because the
     * notification is gone by the time the test checks.
     */
    private Notification progressNotification;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Keeps every local broadcast in arrival order for last to search.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                progressNotification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", AUDIO, false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", AUDIO, true));
        // Named like audio, but answered as an HTML page.
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=utf-8", "<html>Moved</html>".getBytes(), false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        startCacheService();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + name);
        }
        // Every category an intent carries must be in the filter for it to match, so the default
        // category is added for broadcasts that carry it; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** The slow answer sends half, then waits for the test. */
    private void serve(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length tells the client the full 3000 bytes even while only half has been
        // sent.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body, 0, slow ? body.length / 2 : body.length);
            if (slow) {
                out.flush();
                requested.countDown();
                // If release is not counted down within 5 seconds the rest is sent anyway; an
                // interrupt ends the answer with an IOException.
                release.await(5, SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            // Closing the body ends the exchange in every case, including the failing one.
            out.close();
        }
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next recorded service start, failing unless it targets the given class; starts
     * come out in the order they were made.
     */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service's job on this thread, as its worker would. */
    private <T extends IntentService> void run(Class<T> type) {
        run(type, next(type));
    }

    /**
     * Builds the service with the intent, then calls its protected onHandleIntent by reflection,
     * so the job runs to its end on the test thread with no worker looper; idling the main looper
     * after delivers the local broadcasts and posted results.
     */
    private <T extends IntentService> void run(Class<T> type, Intent intent) {
        ServiceController<T> helper = Robolectric.buildService(type, intent).create();
        ReflectionHelpers.callInstanceMethod(helper.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
        helper.destroy();
        idle();
    }

    /**
     * Returns the latest received intent with the action, or null when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadPutsTheTrackIntoTheCache() throws IOException {
        String url = base + "/track.mp3";
        // Started as the system would, with start id 1.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
        run(FileDownloader.class);

        assertEquals(url, last(CACHE + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        // The notification caught at the last progress broadcast shows 3000 of 3000 bytes.
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = last(CACHE + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getCacheItem(url).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(path, service.getFilePath(url));
        // Once the download is done the progress notification is removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Asked again, the cached track is only reported: it holds no notification.
        assertTrue(service.downloadItem(url));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentAfterTheDownload() {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.enqueueDownload(base + "/track.mp3", false, true, play);
        // The play intent is held back until the download ends.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        run(FileDownloader.class);

        assertNotNull(last(CACHE + "DOWNLOADED"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.downloadItem(url);
        // Here the downloader runs on its real worker looper: startCommand queues the intent
        // there, and the slow route holds the transfer at half.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        assertTrue(requested.await(5, SECONDS));
        // cancelDownload starts the downloader again; delivering that as start 2 while start 1 is
        // still running makes the service stop itself.
        service.cancelDownload(url);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The worker looper is read from IntentService's field before the destroy quits it, so its
        // thread can be joined once the server is released.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        downloader.destroy(); // what the system does with a service that stopped itself
        release.countDown();
        worker.getThread().join(5000);
        idle();

        Intent status = last(CACHE + "STATUS_CHANGE");
        // The cancel is reported as a status change naming the file, and no partial file is left.
        assertEquals("CANCELLED", status.getStringExtra(X + "STATUS"));
        assertEquals(url, status.getStringExtra(X + "FILE"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    /** A download cancelled while queued behind another is never fetched: it ends CANCELLED, with no ERROR. */
    @Test
    public void cancelKeepsAQueuedDownloadFromStarting() throws Exception {
        String first = base + "/slow.mp3", queued = base + "/track.mp3";
        service.downloadItem(first);
        service.downloadItem(queued);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Both downloads are queued on the worker in order; the first is held at half by the slow
        // route.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        assertTrue(requested.await(5, SECONDS));
        service.cancelDownload(queued);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
        release.countDown();
        // Idling the worker runs the rest: the first finishes, and the queued one, cancelled
        // before its turn, is skipped.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        idle();

        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        assertTrue(service.getCacheItem(first).downloaded);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).status);
        assertFalse(service.getCacheItem(queued).downloaded);
        assertFalse(new File(service.cache.getDirectory(), service.cache.createFileName(queued)).exists());
        assertNull(last(CACHE + "ERROR"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String url = base + "/track.mp3";
        // Sets up a downloaded entry by hand: file name, mark and the file itself in the cache
        // folder.
        service.cache.setFileName(url, "track.mp3");
        service.setDownloaded(url, true);
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // No started service is run here; idling the main looper is enough for the file, the mark
        // and the broadcast.
        idle();

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).downloaded);
        assertEquals(url, last(CACHE + "DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void anHtmlPageInsteadOfAudioIsAnError() {
        String url = base + "/page.mp3";
        service.downloadItem(url);
        run(FileDownloader.class);

        Intent error = last(CACHE + "ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        // The error names the file, and its message carries the refused content type.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).status);
        assertNull(last(CACHE + "DOWNLOADED"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void theIndexIsSavedLoadedAgainAndMergedWithALegacyFile() throws IOException {
        String a = base + "/a.mp3", b = base + "/b.mp3", c = base + "/c.mp3";
        // The status set before any index is current survives the save and reload below, so it was
        // carried into the index.
        service.setStatus(b, CacheItem.CacheState.QUEUED); // before any index is current
        service.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class); // no index yet
        service.setDownloaded(a, true);
        service.setProgress(a, 1234);
        // ONLY_IF_CHANGED is set, and the changes above still lead the saver to write and report
        // the file.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", last(CACHE + "SAVED").getStringExtra(X + "FILENAME"));

        controller.destroy();
        // Clears the old service's recorded starts so next sees only the new one's.
        shadowOf(app).clearStartedServices();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process has only the file
        startCacheService();
        service.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.getCacheItem(a).downloaded);
        assertEquals(1234, service.getCacheItem(a).progress);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(b).status);

        // A legacy index in the app's files folder: JSON keyed by address.
        File legacy = app.getFileStreamPath("Audio447745_cache.dat");
        Files.write(legacy.toPath(), ("{\"" + c + "\": {\"fileName\": \"c.mp3\", \"downloaded\": true,"
                + " \"status\": \"DOWNLOADED\", \"progress\": 5}}").getBytes("UTF-8"));
        // Loading it merges its entries into the current index and deletes the file; entries
        // already there, such as a, are kept.
        service.requestLoad("Audio447745_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(c));
        assertEquals(5, service.getCacheItem(c).progress);
        assertTrue(service.getCacheItem(a).downloaded);
        assertFalse(legacy.exists());
    }

    @Test
    public void aDownloadForAnotherIndexIsMarkedInThatIndexThenPlays() throws Exception {
        String url = base + "/track.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.switchFile("first.dat");
        run(AudioCacheLoader.class);
        service.enqueueDownload(url, false, true, play);
        // The download's start is taken now and run only after the switch, so it ends while
        // second.dat is current.
        Intent download = next(FileDownloader.class);
        service.switchFile("second.dat"); // saves first.dat, loads second.dat
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        run(FileDownloader.class, download);
        // The updater marks the track in first.dat, the index the download was asked for, read
        // back here from its file; the current index stays unmarked, and the play intent still
        // goes out.
        run(AudioCacheUpdater.class);

        assertTrue(AudioCacheLoader.load(app, "first.dat").isCached(url));
        assertFalse(service.isCached(url));
        assertEquals(url, last(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
