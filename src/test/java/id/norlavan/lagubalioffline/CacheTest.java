/*
 * Tests how Audio437830 caches a remote track served from a local HTTP handler that the Screens
 * rule starts. The fields body, type, status and gate shape each response. An open gate lets the
 * handler send the first HEAD bytes and then wait, so the tests can see a transfer partway
 * through. Each test opens the screen on a saved playlist whose track points at the served URL. It
 * picks row menu groups through choose, runs the services after each pick, and waits for cache
 * state, the download notification, broadcasts or the file on disk.
 */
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 7: Audio437830's remote track downloaded to the cache, played from it, cancelled and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The track position passed both to openAudio437830 and to the row menu helpers, so every menu
     * lookup targets the served track.
     */
    private static final int TRACK = 2;
    private static final int MIB = 1024 * 1024;
    /** What a held response sends before it waits: a little more than one 2 MiB read buffer. */
    private static final int HEAD = 2 * MIB + 65536;

    @Rule
    public final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private String url;
    /**
     * These fields are volatile because the test changes them, and opens the gate, while the
     * handler is waiting inside a response.
     */
    private volatile byte[] body;
    private volatile String type = "audio/ogg";
    private volatile int status = 200;
    /** When set, the server sends HEAD bytes and holds the rest until it is opened. */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws IOException {
        // The handler answers every path under "/", so tone_785 URLs get the same body; appending
        // /audio/tone_784.ogg makes tone_784.ogg the name the cache saves under.
        url = screens.serve("/", exchange -> {
            // Read once, so one response uses a single body even if the test assigns a new one
            // meanwhile.
            byte[] b = body;
            exchange.getResponseHeaders().set("Content-Type", type);
            if (status != 200) {
                // A length of -1 sends the status with no body, as the 404 case needs.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // The full length is declared even for a held response, so the notification's maximum
            // is the whole size, e.g. 3 MiB.
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch held = gate;
                // With a gate and a 3 MiB body this writes 2 MiB + 64 KiB now and the remaining
                // 983040 bytes once the gate opens.
                int head = held != null ? HEAD : b.length;
                out.write(b, 0, head);
                out.flush();
                if (held != null) {
                    // After 10 seconds the rest is written anyway, so a test that never opens the
                    // gate cannot hang the handler.
                    held.await(10, TimeUnit.SECONDS);
                    out.write(b, head, b.length - head);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        }) + "/audio/tone_784.ogg";
    }

    /** A held response is let go, so that the server stops when the screens and services are closed. */
    @After
    public void tearDown() {
        // Only the tests that hold a response set gate.
        if (gate != null) {
            gate.countDown();
        }
    }

    @Test
    public void downloadAndPlayShowsProgressThenPlaysTheCachedFile() throws Exception {
        body = bytes(3 * MIB);
        gate = new CountDownLatch(1);
        // Gives the shadow player a 3000 ms, no-delay entry for the cached path, so the downloaded
        // file can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio437830 screen = open().get();
        // Group 11 is the download-and-play item of the track's row menu.
        choose(screen, 11);
        // HEAD is a little over 2 MiB, so one full 2 MiB read completes and the next blocks until
        // the gate opens; the reported progress therefore stops at exactly 2 * MIB.
        screens.waitFor(() -> progress() == 2 * MIB);
        Notification shown = notification();
        assertEquals(app.getString(R.string.status_downloading),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("tone_784.ogg", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3 * MIB, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Mid-transfer, nothing exists yet at the cached path.
        assertFalse(cachedFile().exists());

        // Opening the gate lets the rest arrive, so the download finishes and playback starts.
        gate.countDown();
        screens.waitFor(() -> screens.player.get().getPlaybackState() == AudioService.PlaybackState.Playing);
        assertArrayEquals(body, Files.readAllBytes(cachedFile().toPath()));
        // Not streaming shows the player uses the cached file rather than the URL.
        assertFalse(screens.player.get().isStreaming());
        assertEquals("Tone 784 Hz", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Once the download completes, the notification is gone.
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayLoadsTheScreensPlaylistWhenThePlayerHoldsAnother() throws Exception {
        body = bytes(1000);
        // The 50 ms preparation delay is why the main looper is idled for 100 ms below before
        // Playing is expected.
        ShadowMediaPlayer.addMediaInfo(screens.asset("tone_440.ogg"), new ShadowMediaPlayer.MediaInfo(61000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Audio437708 puts its own playlist into the player first.
        screens.open(Audio437708.class);
        screens.runServices();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Playing, screens.player.get().getPlaybackState());
        String other = screens.player.get().getPlaylist().id;

        Audio437830 screen = open().get();
        // Merely opening Audio437830 leaves the other playlist loaded.
        assertEquals(other, screens.player.get().getPlaylist().id);
        choose(screen, 11);
        // The playlist id the player takes on is Audio437830's class name.
        screens.waitFor(() -> Audio437830.class.getName().equals(screens.player.get().getPlaylist().id)
                && screens.player.get().getPlaybackState() == AudioService.PlaybackState.Playing);
        assertFalse(screens.player.get().isStreaming());
        assertEquals("Tone 784 Hz", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /** Issue 10: the screen's cache task marks the playing track, so its menu controls the player. */
    @Test
    public void rowMenuOfThePlayingCachedTrackPausesRewindsAndStops() throws Exception {
        body = bytes(1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio437830 screen = open().get();
        choose(screen, 12);
        // The track must be cached before group 14 can play it from the cache.
        screens.waitFor(() -> screens.cache.get().isCached(url));
        choose(screen, 14);
        screens.waitFor(() -> screens.cache.get().getItem(url).state == CacheItem.Status.PLAYING);
        AudioService player = screens.player.get();
        assertFalse(player.isStreaming());
        // While the track plays, the menu offers 16, 17, 18 and 19.
        assertEquals(Arrays.asList(16, 17, 18, 19), cacheGroups(screen));

        // One second of playback makes the position greater than 0, which is checked after
        // pausing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        choose(screen, 16);
        screens.waitFor(() -> screens.cache.get().getItem(url).state == CacheItem.Status.PAUSED);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertTrue(player.getPosition() > 0);
        // After pausing, 15 replaces 16.
        assertEquals(Arrays.asList(15, 17, 18, 19), cacheGroups(screen));

        // Group 18 resets the position to 0; group 17 then stops the player.
        choose(screen, 18);
        assertEquals(0, player.getPosition());
        choose(screen, 17);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void cancelMidTransferLeavesNoFileAndRemovesTheNotification() throws Exception {
        // The body is 5 MiB, so most of it is still held when the cancel arrives.
        body = bytes(5 * MIB);
        gate = new CountDownLatch(1);
        Audio437830 screen = open().get();
        choose(screen, 12);
        screens.waitFor(() -> progress() == 2 * MIB);
        // Group 13 cancels while the server holds the rest of the body.
        choose(screen, 13);
        // The gate is opened after the cancel so the handler is not left waiting; a failed write
        // from the client stopping is swallowed in the handler.
        gate.countDown();
        screens.waitFor(() -> screens.cache.get().getItem(url).state == CacheItem.Status.CANCELLED);
        // An empty folder means no partial file was left behind.
        assertEquals(0, cachedFile().getParentFile().list().length);
        assertNull(notification());
        // After a cancel, the menu is back to 11, 12 and 14.
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen));
    }

    /** A cancel for a download that waits behind another is kept for it: it ends cancelled, the other completes. */
    @Test
    public void cancelOfAQueuedDownloadCancelsItWhenItsTurnComes() throws Exception {
        body = bytes(3 * MIB);
        gate = new CountDownLatch(1);
        Audio437830 screen = open().get();
        choose(screen, 12);
        screens.waitFor(() -> progress() == 2 * MIB);
        AudioCacheService cache = screens.cache.get();
        // This URL goes to the same handler, which is still held on the first transfer, so this
        // download waits in the queue.
        String queued = url.replace("tone_784", "tone_785");
        cache.download(queued);
        // Running the services after each call makes the service handle the download intent before
        // the cancel, and the cancel before the gate opens.
        screens.runServices();
        cache.cancelDownload(queued);
        screens.runServices();
        gate.countDown();
        screens.waitFor(() -> cache.isCached(url) && cache.getItem(queued).state == CacheItem.Status.CANCELLED);
        // The queued track is never written to disk.
        assertFalse(new File(cachedFile().getParentFile(), "tone_785.ogg").exists());
        assertNull(notification());
    }

    /** Without a network a download is refused, and no download notification is left behind. */
    @Test
    public void downloadWithoutANetworkLeavesNoNotification() throws Exception {
        Audio437830 screen = open().get();
        // The network is removed only after the screen is open, so only the download meets the
        // missing connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(screen, 12);
        assertNull(notification());
    }

    /** A download sent to the cache service before a screen has bound it is kept in the screen's cache file. */
    @Test
    public void aDownloadStartedBeforeTheScreenBindsIsKept() throws Exception {
        body = bytes(1000);
        screens.open(MainActivity.class);
        // The download intent reaches AudioCacheService while only MainActivity is open, before
        // Audio437830 binds it.
        screens.run(new Intent("id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", url));
        Audio437830 screen = open().get();
        screens.waitFor(() -> screens.cache.get().isCached(url));
        // A cached track offers 14 and 19.
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen));
        assertTrue(cachedFile().isFile());
    }

    /** A download into a folder is saved under the file name of its source. */
    @Test
    public void downloadIntoAFolderTakesTheSourcesFileName() throws Exception {
        body = bytes(1000);
        List<String> paths = new ArrayList<>();
        // Collects the TO_PATH of each DOWNLOADED broadcast, so the test sees the path the file
        // was saved to.
        screens.listen(intent -> paths.add(intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH")),
                "id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADED");
        // The folder must exist so that TO_PATH names an existing directory.
        cachedFile().getParentFile().mkdirs();
        screens.run(new Intent(app, FileDownloader.class).putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", url)
                .putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", cachedFile().getParent()));
        screens.waitFor(() -> paths.size() == 1);
        // The saved path is the folder plus tone_784.ogg, the last segment of the URL.
        assertEquals(cachedFile().getPath(), paths.get(0));
        assertArrayEquals(body, Files.readAllBytes(cachedFile().toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        body = bytes(1000);
        Audio437830 screen = open().get();
        choose(screen, 12);
        screens.waitFor(() -> screens.cache.get().isCached(url));
        assertTrue(cachedFile().isFile());
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen));

        // Group 19 deletes the cached file.
        choose(screen, 19);
        screens.waitFor(() -> !screens.cache.get().isCached(url));
        assertFalse(cachedFile().exists());
        // After deleting, the menu returns to what an uncached track offers.
        assertEquals(Arrays.asList(11, 12, 14), cacheGroups(screen));
    }

    @Test
    public void htmlPageOrNotFoundGivesTheErrorAndNoFile() throws Exception {
        List<String> errors = new ArrayList<>();
        screens.listen(intent -> {
            String message = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILE");
            if (message != null && message.length() > 0) {
                errors.add(message); // not the empty one of a cache file not found at first start
            }
        }, "id.norlavan.lagubalioffline.AudioCache.broadcast.ERROR");
        // A 200 response with an HTML type must be refused; the error names the content type.
        body = "<html><body>Not here</body></html>".getBytes("UTF-8");
        type = "text/html; charset=utf-8";
        Audio437830 screen = open().get();
        choose(screen, 12);
        screens.waitFor(() -> errors.size() == 1);
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));

        // The same URL now answers 404 with no body; the second error must name the status.
        status = 404;
        choose(screen, 12);
        screens.waitFor(() -> errors.size() == 2);
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.Status.ERROR, screens.cache.get().getItem(url).state);
        assertEquals(0, cachedFile().getParentFile().list().length);
        assertNull(notification());
    }

    @Test
    public void cacheStateSurvivesARestartOfTheService() throws Exception {
        body = bytes(1000);
        ActivityController<Audio437830> first = open();
        choose(first.get(), 12);
        // The test also waits for audio_cache.dat to be written, so the state is on disk before
        // the service goes.
        screens.waitFor(() -> screens.cache.get().isCached(url) && app.getFileStreamPath("audio_cache.dat").exists());
        screens.close(first);
        // The service is destroyed and started again, so the second screen can only learn the
        // cached state from the saved file.
        screens.cache.destroy();
        screens.runServices();

        screens.startCacheService();
        Audio437830 second = open().get();
        screens.waitFor(() -> screens.cache.get().isCached(url));
        assertEquals(Arrays.asList(14, 19), cacheGroups(second));
        assertTrue(cachedFile().isFile());
    }

    @Test
    public void theScreensOlderCacheFileIsMergedAndDeleted() throws Exception {
        cachedFile().getParentFile().mkdirs();
        // The track file and an older per-screen map, Audio437830_cache.dat, are set up before the
        // screen opens.
        Files.write(cachedFile().toPath(), bytes(1000));
        AudioCacheMap older = new AudioCacheMap(null);
        older.setFilename(url, cachedFile().getName());
        older.setDownloaded(url, true);
        older.setStatus(url, CacheItem.Status.DOWNLOADED);
        assertTrue(AudioCacheSaver.save(app, "Audio437830_cache.dat", older));

        Audio437830 screen = open().get();
        // Opening the screen merges the older map into the service's cache and deletes the older
        // file.
        screens.waitFor(() -> screens.cache.get().isCached(url)
                && !app.getFileStreamPath("Audio437830_cache.dat").exists());
        assertEquals(Arrays.asList(14, 19), cacheGroups(screen));
    }

    /** Audio437830 on its saved playlist, whose remote track is served here, and its cache map. */
    private ActivityController<Audio437830> open() throws IOException {
        ActivityController<Audio437830> controller = screens.openAudio437830(TRACK, url);
        // Waits until AudioCacheService.lookup finds an entry for audio_cache.dat, so the cache is
        // in place before a test picks a menu item.
        screens.waitFor(() -> AudioCacheService.lookup("audio_cache.dat") != null);
        return controller;
    }

    /** The cache groups (11 to 19) that the track's row menu offers. */
    private static List<Integer> cacheGroups(Audio437830 screen) {
        List<Integer> groups = new ArrayList<>();
        for (int group : Screens.rowMenuGroups(screen, TRACK)) {
            // Row menu groups below 11 are not cache items and are left out.
            if (group >= 11) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Selects the first item in the given group, then runs the services so the intents it sends
     * are handled. If no item has that group, the test fails and lists the groups the menu does
     * offer.
     */
    private void choose(Audio437830 screen, int group) {
        ContextMenu menu = Screens.rowMenu(screen, TRACK);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                screens.runServices();
                return;
            }
        }
        fail("The menu offers no group " + group + ": " + cacheGroups(screen));
    }

    private File cachedFile() {
        // This is files/audio_cache/tone_784.ogg, named after the served URL's last segment.
        return new File(new File(app.getFilesDir(), "audio_cache"), "tone_784.ogg");
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The bytes so far that the download notification shows; -1 when it is not shown. */
    private int progress() {
        Notification shown = notification();
        // A missing progress extra also gives -1.
        return shown != null ? shown.extras.getInt(Notification.EXTRA_PROGRESS, -1) : -1;
    }

    /**
     * Fills the body with (byte) (i * 31 + (i >> 11)). The i >> 11 term shifts the pattern every
     * 2048 bytes: i = 1 gives 31, and i = 2048 gives 63489, which is 1 as a byte. A chunk written
     * in the wrong place therefore fails assertArrayEquals.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + (i >> 11));
        }
        return b;
    }
}
