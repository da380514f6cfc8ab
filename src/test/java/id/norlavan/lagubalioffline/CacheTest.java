package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 7: Audio437830's remote track downloaded to the cache, played from it, cancelled and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final int TRACK = 2;
    private static final int MIB = 1024 * 1024;
    /** What a held response sends before it waits: a little more than one 2 MiB read buffer. */
    private static final int HEAD = 2 * MIB + 65536;

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private volatile byte[] body;
    private volatile String type = "audio/ogg";
    private volatile int status = 200;
    /** When set, the server sends HEAD bytes and holds the rest until it is opened. */
    private volatile CountDownLatch gate;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> player;
    /** The running services by class name: one instance of each, as on a device. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final List<ActivityController<Audio437830>> screens = new ArrayList<>();
    private BroadcastReceiver errorReceiver;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] b = body;
            exchange.getResponseHeaders().set("Content-Type", type);
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch held = gate;
                int head = held != null ? HEAD : b.length;
                out.write(b, 0, head);
                out.flush();
                if (held != null) {
                    held.await(10, TimeUnit.SECONDS);
                    out.write(b, head, b.length - head);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/tone_784.ogg";
        // A new process: no cache map is registered yet.
        AudioCacheService.register("audio_cache.dat", null);
        Intent bind = new Intent(app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create();
        services.put(AudioService.class.getName(), player);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(bind));
        startCacheService();
    }

    /** Everything is closed, so that nothing of one test hears the broadcasts of the next. */
    @After
    public void tearDown() {
        if (gate != null) {
            gate.countDown();
        }
        for (ActivityController<Audio437830> screen : new ArrayList<>(screens)) {
            close(screen);
        }
        if (errorReceiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(errorReceiver);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void downloadAndPlayShowsProgressThenPlaysTheCachedFile() throws Exception {
        body = bytes(3 * MIB);
        gate = new CountDownLatch(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio437830 screen = open().get();
        choose(screen, 11);
        waitFor(() -> progress() == 2 * MIB);
        Notification shown = notification();
        assertEquals(app.getString(R.string.status_downloading),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("tone_784.ogg", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3 * MIB, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(cachedFile().exists());

        gate.countDown();
        waitFor(() -> player.get().getPlaybackState() == AudioService.PlaybackState.Playing);
        assertArrayEquals(body, Files.readAllBytes(cachedFile().toPath()));
        assertFalse(player.get().isStreaming());
        assertEquals("Tone 784 Hz", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertNull(notification());
    }

    @Test
    public void cancelMidTransferLeavesNoFileAndRemovesTheNotification() throws Exception {
        body = bytes(5 * MIB);
        gate = new CountDownLatch(1);
        Audio437830 screen = open().get();
        choose(screen, 12);
        waitFor(() -> progress() == 2 * MIB);
        choose(screen, 13);
        gate.countDown();
        waitFor(() -> cache.get().getItem(url).state == CacheItem.Status.CANCELLED);
        assertEquals(0, cachedFile().getParentFile().list().length);
        assertNull(notification());
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        body = bytes(1000);
        Audio437830 screen = open().get();
        choose(screen, 12);
        waitFor(() -> cache.get().isCached(url));
        assertTrue(cachedFile().isFile());
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen));

        choose(screen, 19);
        waitFor(() -> !cache.get().isCached(url));
        assertFalse(cachedFile().exists());
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen));
    }

    @Test
    public void htmlPageOrNotFoundGivesTheErrorAndNoFile() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILE");
                if (message != null && message.length() > 0) {
                    errors.add(message); // not the empty one of a cache file not found at first start
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
        body = "<html><body>Not here</body></html>".getBytes("UTF-8");
        type = "text/html; charset=utf-8";
        Audio437830 screen = open().get();
        choose(screen, 12);
        waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));

        status = 404;
        choose(screen, 12);
        waitFor(() -> errors.size() == 2);
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.get().getItem(url).state);
        assertEquals(0, cachedFile().getParentFile().list().length);
        assertNull(notification());
    }

    @Test
    public void cacheStateSurvivesARestartOfTheService() throws Exception {
        body = bytes(1000);
        ActivityController<Audio437830> first = open();
        choose(first.get(), 12);
        waitFor(() -> cache.get().isCached(url) && app.getFileStreamPath("audio_cache.dat").exists());
        close(first);
        cache.destroy();
        pump();

        AudioCacheService.register("audio_cache.dat", null);
        startCacheService();
        Audio437830 second = open().get();
        waitFor(() -> cache.get().isCached(url));
        assertEquals(Arrays.asList(14, 19), cacheGroups(second));
        assertTrue(cachedFile().isFile());
    }

    @Test
    public void theScreensOlderCacheFileIsMergedAndDeleted() throws Exception {
        cachedFile().getParentFile().mkdirs();
        Files.write(cachedFile().toPath(), bytes(1000));
        AudioCacheMap older = new AudioCacheMap(null);
        older.setFilename(url, cachedFile().getName());
        older.setDownloaded(url, true);
        older.setStatus(url, CacheItem.Status.DOWNLOADED);
        assertTrue(AudioCacheSaver.save(app, "Audio437830_cache.dat", older));

        Audio437830 screen = open().get();
        waitFor(() -> cache.get().isCached(url) && !app.getFileStreamPath("Audio437830_cache.dat").exists());
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen));
    }

    /** The cache service that the screens and the player bind, as on a device. */
    private void startCacheService() {
        Intent bind = new Intent("id.norlavan.lagubalioffline.AudioCache.action.START", null, app,
                AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bind).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bind));
    }

    /**
     * Audio437830 with its saved playlist (fresh), whose remote track is served here, and its cache
     * bound. The playlist is written once: a closed screen's manager may still be saving it.
     */
    private ActivityController<Audio437830> open() throws IOException {
        if (app.getFileStreamPath("Audio437830_playlist.json").exists()) {
            return start();
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio437830_track_files, R.array.Audio437830_track_titles,
                R.array.Audio437830_track_descriptions, R.array.Audio437830_track_types);
        builder.id = Audio437830.class.getName();
        builder.key = "Audio437830/playlist_862809_677140_437830";
        Playlist playlist = builder.build();
        playlist.getItem(TRACK).url = url;
        new Playlist.PlaylistStorage(playlist).save(app, "Audio437830_playlist.json");
        return start();
    }

    private ActivityController<Audio437830> start() {
        ActivityController<Audio437830> controller = Robolectric.buildActivity(Audio437830.class).setup();
        screens.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() instanceof AudioListAdapter
                && ((AudioListAdapter) list.getAdapter()).getItem(TRACK) != null
                && url.equals(((AudioListAdapter) list.getAdapter()).getItem(TRACK).url)
                && AudioCacheService.lookup("audio_cache.dat") != null);
        return controller;
    }

    private void close(ActivityController<Audio437830> screen) {
        screen.pause().stop().destroy();
        screens.remove(screen);
    }

    /** The track's row menu, built by the row as a long press builds it. */
    private static ContextMenu menu(Audio437830 screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(TRACK).itemView.createContextMenu(menu);
        return menu;
    }

    /** The cache groups (11 to 19) that the track's row menu offers. */
    private static List<Integer> cacheGroups(Audio437830 screen) {
        ContextMenu menu = menu(screen);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private void choose(Audio437830 screen, int group) {
        ContextMenu menu = menu(screen);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        fail("The menu offers no group " + group + ": " + cacheGroups(screen));
    }

    /** Runs the services that the app has started, each as the system would, and delivers what they post. */
    @SuppressWarnings("unchecked")
    private void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                continue; // a binding, answered by the binder set up above
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private File cachedFile() {
        return new File(new File(app.getFilesDir(), "audio_cache"), "tone_784.ogg");
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The bytes so far that the download notification shows; -1 when it is not shown. */
    private int progress() {
        Notification shown = notification();
        return shown != null ? shown.extras.getInt(Notification.EXTRA_PROGRESS, -1) : -1;
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + (i >> 11));
        }
        return b;
    }
}
