package com.selririx.lagunatal2018;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
 * It also holds the helpers the screens' tests share: views, menus, row context menus, dialogs.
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

    /** Taps the screen's row in the start (MainActivity): the intent it starts. */
    Intent tapInStart(Class<? extends Activity> screen) {
        return tapInStart(screen, null);
    }

    /** tapInStart(screen), checking first that the row reads the title (unless null). */
    Intent tapInStart(Class<? extends Activity> screen, String title) {
        MainActivity main = start(MainActivity.class, new Intent()).get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        if (title != null) {
            assertEquals(title, list.getItemAtPosition(row));
        }
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static Toolbar toolbar(Activity screen) {
        return (Toolbar) screen.findViewById(R.id.toolbar);
    }

    /** The options menu's item. */
    static MenuItem item(Activity screen, int id) {
        return toolbar(screen).getMenu().findItem(id);
    }

    /** Selects the options menu's item; runs nothing. */
    static void menu(Activity screen, int id) {
        toolbar(screen).getMenu().performIdentifierAction(id, 0);
    }

    /** Clicks the toolbar's Up arrow. */
    static void up(Activity screen) {
        for (int i = 0; i < toolbar(screen).getChildCount(); i++) {
            if (toolbar(screen).getChildAt(i) instanceof ImageButton) {
                toolbar(screen).getChildAt(i).performClick();
            }
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The image's colour filter (an active control's tint). */
    static Object tint(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** The drawable resource the image shows. */
    static int drawable(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks the view, then runs what it starts. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Taps a row of the list as laid out, then runs what it starts. */
    void tap(Activity screen, int row) {
        titles(list(screen));
        list(screen).getChildAt(row).performClick();
        pump();
    }

    /** Touches the seek bar at the fraction of its track (down, up), then runs what it starts. */
    void seek(SeekBar seekBar, float fraction) {
        float y = seekBar.getHeight() / 2f;
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * fraction;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /** Turns the phone; the main looper does not run on the way (Robolectric's setQualifiers runs it). */
    static <T extends Activity> T rotate(ActivityController<T> controller) {
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        return controller.configurationChange(config).get();
    }

    /** Long-presses a row of the list as laid out; true when the press is taken. */
    static boolean longPress(Activity screen, int row) {
        titles(list(screen));
        return list(screen).getChildAt(row).performLongClick();
    }

    /** Long-presses the row: the entries of the context menu it opens. */
    private static List<MenuItem> entries(Activity screen, int row) {
        assertTrue(longPress(screen, row));
        ListAdapter shown = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            entries.add((MenuItem) shown.getItem(i));
        }
        return entries;
    }

    /** Long-presses the row: the titles of its context menu. */
    static List<String> rowMenu(Activity screen, int row) {
        List<String> titles = new ArrayList<>();
        for (MenuItem entry : entries(screen, row)) {
            titles.add(entry.getTitle().toString());
        }
        return titles;
    }

    /** The row's context menu entry of the title, which must be offered. */
    static MenuItem entry(Activity screen, int row, String title) {
        for (MenuItem entry : entries(screen, row)) {
            if (entry.getTitle().toString().equals(title)) {
                return entry;
            }
        }
        throw new AssertionError(title + " is not offered on row " + row);
    }

    /** Hands the row's entry to the screen as its context menu does; runs the main looper. */
    static void select(Activity screen, int row, String title) {
        screen.onContextItemSelected(entry(screen, row, title));
        shadowOf(getMainLooper()).idle();
    }

    /** Long-presses the row and clicks the entry in its menu; runs nothing. */
    static void clickEntry(Activity screen, int row, String title) {
        int index = rowMenu(screen, row).indexOf(title);
        assertTrue(title + " on row " + row, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** clickEntry(), then runs the main looper. */
    static void pick(Activity screen, int row, String title) {
        clickEntry(screen, row, title);
        shadowOf(getMainLooper()).idle();
    }

    /** clickEntry(), then runs what it starts. */
    void choose(Activity screen, int row, String title) {
        clickEntry(screen, row, title);
        pump();
    }

    /** Long-presses the row and clicks "Track info", its first entry; runs nothing. */
    static void trackInfo(Activity screen, int row) {
        longPress(screen, row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean anyShown(Dialog dialog, int... ids) {
        boolean shown = false;
        for (int id : ids) {
            shown |= dialog.findViewById(id).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    /** The dialog's text, null while its view is hidden. */
    static String shownText(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The track info dialog's title, artist, album, year, stream status, description (null: hidden); then its OK. */
    static List<String> fields(Dialog info) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            shown.add(shownText(info, id));
        }
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    /** fields() of the latest dialog, which must be showing. */
    static List<String> info() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return fields(info);
    }

    /** How often the stream status page (/7.html) has been asked for. */
    int statusPagesAsked() {
        return Collections.frequency(asked, "/7.html");
    }

    /** The row's cache text as laid out. */
    static String status(Activity screen, int row) {
        titles(list(screen));
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /** Starts the next started download on its own worker, as Android does, and holds it at the server. */
    ServiceController<FileDownloader> downloadInBackground() throws InterruptedException {
        gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStart()).create().startCommand(0, 1);
        assertTrue(requested.await(5, SECONDS));
        shadowOf(getMainLooper()).idle();
        return downloader;
    }

    /** The download service's own worker. */
    static Looper worker(ServiceController<FileDownloader> downloader) {
        return ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
    }

    /**
     * Lets the app set sounds: external storage mounted, holding the public folders too (the media
     * store writes under it), a GSM phone, the storage permission and write-settings access.
     */
    void allowSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWrite(true);
    }

    /** Gives or takes the app's write-settings access. */
    void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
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
