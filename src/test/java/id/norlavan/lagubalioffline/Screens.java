package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

/**
 * The device around the screens of a test (a rule): it opens the screens, answers each bind intent
 * of the app with the binder of its own service, runs the services that the app starts, serves
 * files on 127.0.0.1, and when the test ends closes every screen, receiver, service and server,
 * so that nothing of one test hears the broadcasts of the next.
 */
final class Screens extends ExternalResource {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The player and the cache service that the screens bind; started with the first screen. */
    ServiceController<AudioService> player;
    ServiceController<AudioCacheService> cache;
    /** The running services by class name: one instance of each, as on a device. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts up across the test, so every startCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    @Override
    protected void after() {
        // Screens close first, while their services still exist to be unbound; then receivers,
        // services and the server.
        for (ActivityController<?> screen : screens) {
            close(screen);
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform that asset installs, so the next test starts without it.
        DataSource.reset();
    }

    <A extends Activity> ActivityController<A> open(Class<A> screen) {
        return open(screen, null);
    }

    /** Starts the screen (set up and resumed); the first one starts the services that screens bind. */
    <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) {
        // Built once per test, on the first open; every later screen binds to the same binders.
        if (player == null) {
            Intent start = new Intent("id.norlavan.lagubalioffline.audio.action.START", null, app, AudioService.class);
            player = Robolectric.buildService(AudioService.class, start).create();
            services.put(AudioService.class.getName(), player);
            // One binder answers both the START and the PLAY binding, so they reach the same
            // service instance.
            IBinder binder = player.get().onBind(start);
            bind(start, binder);
            bind(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), binder);
            startCacheService();
        }
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    void close(ActivityController<?> screen) {
        // A screen that is already destroyed is left alone.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /** A new cache service, as a new process starts it (no cache map registered yet), bound by the app. */
    void startCacheService() {
        AudioCacheService.register("audio_cache.dat", null);
        Intent start = new Intent("id.norlavan.lagubalioffline.AudioCache.action.START", null, app,
                AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, start).create();
        services.put(AudioCacheService.class.getName(), cache);
        bind(start, cache.get().onBind(start));
    }

    /** Robolectric hands the binder to the bindings whose intents filter-equal this one (extras aside). */
    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Hears the app's local broadcasts of these actions (category DEFAULT) until the test ends. */
    void listen(Consumer<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries the DEFAULT category matches only if the filter lists it; one
        // without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Kept so after can unregister it.
        receivers.add(receiver);
    }

    /** The app's next start of the service, skipping (and dropping) those of other services; null if none. */
    Intent next(Class<? extends Service> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Takes Audio437830's next request to its playlist manager, runs it as the manager's worker
     * would, then delivers the manager's broadcasts.
     */
    void runManager(String action) {
        Intent intent = next(Audio437830_PlaylistManager.class);
        assertNotNull("no request " + action, intent);
        // For example, LOAD must arrive as the manager's action prefix followed by "action.LOAD".
        assertEquals(Audio437830_PlaylistManager.getActionPrefix() + "action." + action, intent.getAction());
        ServiceController<Audio437830_PlaylistManager> manager =
                Robolectric.buildService(Audio437830_PlaylistManager.class, intent).create();
        // Called directly on the test thread, so the request's work is done when it returns.
        manager.get().onHandleIntent(intent);
        manager.destroy();
        // Delivers on the main thread what the manager posted.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the services that the app has started, each as the system would, and delivers what they post. */
    void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts with a null action are run too.
            if (intent.getAction() == null || !intent.getAction().endsWith(".action.START")) {
                run(intent); // a START is a binding, answered by the binders above
            }
        }
    }

    /** Gives the intent to the one running instance of its service, and delivers what it posts. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // A service not yet running is built at its first start and kept, so later starts
                // reach the same instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Flags 0; the pre-increment makes the first id 1.
        service.withIntent(intent).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the started services and delivers what they post until done, for 10 s at most. */
    void waitFor(BooleanSupplier done) {
        // The deadline is checked after done, so a condition met in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Gives worker threads time to progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Audio437830 on its saved playlist (fresh), whose track is at url, once its manager has loaded
     * it. The playlist is written once: a closed screen's manager may still be saving it.
     */
    ActivityController<Audio437830> openAudio437830(int track, String url) throws IOException {
        if (!app.getFileStreamPath("Audio437830_playlist.json").exists()) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                    R.array.Audio437830_track_files, R.array.Audio437830_track_titles,
                    R.array.Audio437830_track_descriptions, R.array.Audio437830_track_types);
            builder.id = Audio437830.class.getName();
            builder.key = "Audio437830/playlist_862809_677140_437830";
            Playlist playlist = builder.build();
            // Only this track's url changes; everything else comes from the resources.
            playlist.getItem(track).url = url;
            new Playlist.PlaylistStorage(playlist).save(app, "Audio437830_playlist.json");
        }
        ActivityController<Audio437830> controller = open(Audio437830.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits for the url given here, which only the saved file carries, so the list shown is
        // the loaded one.
        waitFor(() -> list.getAdapter() instanceof AudioListAdapter
                && ((AudioListAdapter) list.getAdapter()).getItem(track) != null
                && url.equals(((AudioListAdapter) list.getAdapter()).getItem(track).url));
        return controller;
    }

    /**
     * The shadow player and retriever know a data source by descriptor and offset; an asset is a
     * part of the one resource file, so its offset names it, as the bytes there would on a device.
     */
    DataSource asset(String track) throws IOException {
        // All assets share one descriptor, so two assets differ only by offset, e.g. "assets@1024"
        // and "assets@2048".
        DataSource.setFileDescriptorTransform((fd, offset) -> "assets@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/" + track)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Serves the path on 127.0.0.1 until the test ends; returns the server's address. */
    String serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; the address returned carries the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The screen's track list, laid out on a 480 x 1600 screen. */
    static RecyclerView list(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Without a measure and layout the list creates no rows, and
        // findViewHolderForAdapterPosition finds nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return screen.findViewById(R.id.recycler);
    }

    /** The row's context menu, built by the row as a long press builds it. */
    static ContextMenu rowMenu(Activity screen, int row) {
        // The framework's own menu class, so items keep the group ids the row gives them.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    static List<Integer> rowMenuGroups(Activity screen, int row) {
        ContextMenu menu = rowMenu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The texts of the visible text views in v, in layout order. */
    static void collectTexts(View v, List<String> out) {
        // A hidden view's whole subtree is skipped; empty texts are skipped too.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
