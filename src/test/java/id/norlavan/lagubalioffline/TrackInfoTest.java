package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The row menu's "Track info": progress dialog, a task, then the info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTagsWithoutStreamStatsAndKeepsThemThroughRotation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow retriever knows a data source by descriptor and offset; an asset is a part of
        // the one resource file, so its offset names it, as the bytes there would on a device.
        DataSource.setFileDescriptorTransform((fd, offset) -> "assets@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("audio/tone_440.ogg")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tabuh Telu");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sekaa Gong");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gending Bali");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        }
        bindAudioService();
        ActivityController<Audio437708> controller = Robolectric.buildActivity(Audio437708.class).setup();
        Dialog dialog = openTrackInfo(controller.get(), 0);

        String title = text(dialog, R.id.title_text);
        for (String shown : new String[]{"Tone 440 Hz", "Tabuh Telu", "Sekaa Gong", "Gending Bali", "1998"}) {
            assertTrue(title, title.contains(shown));
        }
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Three seconds of a 440 Hz sine tone", text(dialog, R.id.description_text));

        controller.recreate();
        // Robolectric's showDialog keeps its own dialogs, so the framework's restore of the open
        // managed dialog (onCreateDialog, onPrepareDialog, show) is asked for here.
        controller.get().showDialog(2);
        ShadowLooper.idleMainLooper();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(View.GONE, restored.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsListenersAndBitrateFromItsStatusPage() throws Exception {
        AtomicInteger requests = serve("<html><body>12,1,20,100,10,128,Kecak &amp; Tari</body></html>");
        Audio437830 activity = openWithLiveStreamAt("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        Dialog dialog = openTrackInfo(activity, 3);

        assertEquals(1, requests.get());
        assertTrue(text(dialog, R.id.title_text).contains("Kecak & Tari"));
        String stats = text(dialog, R.id.shoutcast_text);
        for (String shown : new String[]{"Stream is online", "Listeners: 12 of 10", "Peak listeners: 20",
                "Maximum listeners: 100", "Bitrate: 128 kbps"}) {
            assertTrue(stats, stats.contains(shown));
        }
    }

    @Test
    public void unreadableStatusPageShowsTheTrackWithoutStatsAndIsNotFetchedAgain() throws Exception {
        AtomicInteger requests = serve("<html><body>Not a status page</body></html>");
        Audio437830 activity = openWithLiveStreamAt("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        Dialog dialog = openTrackInfo(activity, 3);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Dialog again = openTrackInfo(activity, 3);
        assertEquals("Live stream", text(again, R.id.title_text));
        assertEquals(1, requests.get());
    }

    /** Chooses "Track info" in the row menu of the track and waits for the info dialog (none is open before). */
    private static Dialog openTrackInfo(Activity activity, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Audio437830 with its saved playlist (fresh), whose live track is at streamUrl, loaded by its manager. */
    private static Audio437830 openWithLiveStreamAt(String streamUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio437830_track_files, R.array.Audio437830_track_titles,
                R.array.Audio437830_track_descriptions, R.array.Audio437830_track_types);
        builder.id = Audio437830.class.getName();
        builder.key = "Audio437830/playlist_862809_677140_437830";
        Playlist playlist = builder.build();
        playlist.getItem(3).url = streamUrl;
        new Playlist.PlaylistStorage(playlist).save(app, "Audio437830_playlist.json");

        bindAudioService();
        Audio437830 activity = Robolectric.buildActivity(Audio437830.class).setup().get();
        Intent load = shadowOf(app).getNextStartedService();
        while (load != null && !load.getComponent().getClassName().equals(Audio437830_PlaylistManager.class.getName())) {
            load = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(Audio437830_PlaylistManager.class, load).create().startCommand(0, 1);
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() instanceof AudioListAdapter
                && ((AudioListAdapter) list.getAdapter()).getItem(3) != null
                && streamUrl.equals(((AudioListAdapter) list.getAdapter()).getItem(3).url));
        return activity;
    }

    /** The screens bind the playback service; they get its own binder, as on a device. */
    private static void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    /** Serves the status page at /7.html; counts the requests. */
    private AtomicInteger serve(String page) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return requests;
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
