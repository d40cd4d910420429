package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host part of the screens' tests. It serves http://127.0.0.1:8089/ (a folder's podcast.xml is
 * a feed of {@link #episodes} episodes e1.mp3, e2.mp3, ...; /7.html a stream server's status page,
 * {@link #statusPage}; any other path a few bytes), connects
 * every bindService to AudioService with one real AudioService, except AudioCacheService's bind
 * intent (action AudioCache.action.START), which connects to one real AudioCacheService
 * {@link #cache} (the static index "audio_cache.dat" is dropped before and after, and close() drops
 * what is left unrun, as a new process would), and runs what the code starts: an AudioService intent goes to that service's
 * onStartCommand, an IntentService's (such as a playlist manager's) to a new instance's
 * onHandleIntent; any other started service is kept in {@link #otherStarts}. Robolectric also lists
 * a bindService intent as started: the bind-only START intents are not run. The cache index's own
 * loads, saves and updates are run on the way, unseen by {@link #nextStart} and {@link #ran}.
 */
final class ScreenRig implements Closeable {
    static final String BASE = "http://127.0.0.1:8089/";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /** While not null, an answer other than a feed waits for it, after counting down {@link #requested}. */
    volatile CountDownLatch gate;
    final CountDownLatch requested = new CountDownLatch(1);
    final List<Intent> otherStarts = new ArrayList<>();
    /** The actions of the service intents run so far. */
    final List<String> ran = new ArrayList<>();
    volatile int episodes = 2;
    /** The body of /7.html, SHOUTcast's status page; null: the server has none (a few other bytes). */
    volatile String statusPage;
    /** The paths asked for so far. */
    final List<String> asked = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final ServiceController<AudioCacheService> cacheController;
    private int startId;

    ScreenRig() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", this::serve);
        server.start();
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
        AudioCacheService.putCache("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.selririx.lagunatal2018.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    static String episode(String folder, int n) {
        return BASE + folder + "/e" + n + ".mp3";
    }

    /** Lets ShadowMediaPlayer play the address: prepared after prepareMillis, it lasts durationMillis. */
    static void describe(String address, int durationMillis, int prepareMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address),
                new ShadowMediaPlayer.MediaInfo(durationMillis, prepareMillis));
    }

    /** Starts the activity as the launcher would (created, started, resumed, visible); close() ends it. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    /** start(), then runs what the activity starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = start(screen, intent);
        pump();
        return controller;
    }

    /** The next service intent the code has started, not yet run; null when there is none. */
    Intent nextStart() {
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // bindService is recorded as a start too; START is the bind-only intent of both services.
        while (intent != null && (String.valueOf(intent.getAction()).endsWith(".action.START") || isIndexWork(intent))) {
            if (isIndexWork(intent)) {
                handle(intent);
            }
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private static boolean isIndexWork(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        return name.equals(AudioCacheLoader.class.getName()) || name.equals(AudioCacheSaver.class.getName())
                || name.equals(AudioCacheUpdater.class.getName());
    }

    void run(Intent intent) {
        ran.add(intent.getAction());
        handle(intent);
    }

    private void handle(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        try {
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else if (!name.isEmpty() && IntentService.class.isAssignableFrom(Class.forName(name))) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                IntentService service = Robolectric.buildService(type, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } else {
                otherStarts.add(intent);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper and every started service until nothing more is started. */
    void pump() {
        for (Intent intent = nextStart(); intent != null; intent = nextStart()) {
            run(intent);
        }
    }

    /** Lets the time pass on the main looper, running what is started on the way. */
    void advance(long millis) {
        for (long step = Math.min(millis, 250); millis > 0; millis -= step) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis)));
            pump();
        }
    }

    /** The titles of all the list's rows, laid out in a list tall enough for them all. */
    static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void serve(HttpExchange exchange) throws IOException {
        asked.add(exchange.getRequestURI().getPath());
        String[] path = exchange.getRequestURI().getPath().split("/");
        StringBuilder body = new StringBuilder();
        if (path[path.length - 1].equals("podcast.xml")) {
            body.append("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
            for (int n = 1; n <= episodes; n++) {
                body.append("<item><title>Episode ").append(n).append("</title><description>Part ").append(n)
                        .append("</description><enclosure url=\"").append(episode(path[1], n))
                        .append("\" type=\"audio/mpeg\"/></item>");
            }
            body.append("</channel></rss>");
        } else {
            body.append(path[path.length - 1].equals("7.html") && statusPage != null ? statusPage : "ID3");
            CountDownLatch gate = this.gate;
            if (gate != null) {
                requested.countDown();
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An activity's managed dialogs (showDialog, removeDialog) as Android runs them: prepared on every
     * showDialog, dismissed by removeDialog, saved and restored with the screen. Robolectric keeps
     * them in a map of its own instead. A test class takes it with
     * {@code @Config(shadows = ScreenRig.ManagedDialogs.class, instrumentedPackages = ScreenRig.ManagedDialogs.SANDBOX)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * A package no class is in: it gives the test class a sandbox of its own. In a sandbox shared
         * with other test classes, an activity class made there before keeps Robolectric's shadow.
         */
        static final String SANDBOX = "com.selririx.lagunatal2018.manageddialogs";

        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Android.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Android.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Android.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    @Override
    public void close() {
        try {
            // Their receivers stay registered with the process-wide LocalBroadcastManager otherwise.
            for (ActivityController<?> controller : started) {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            cacheController.destroy();
            AudioCacheService.putCache("audio_cache.dat", null);
            shadowOf(app).clearStartedServices();
        } finally {
            server.stop(0);
        }
    }
}
