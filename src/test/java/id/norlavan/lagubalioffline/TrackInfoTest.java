/*
 * Tests the Track info choice of a row menu: group 6 with the row as the item id starts the work,
 * and the test waits until a dialog with a title view shows. For an asset track, the tags come
 * from the shadow metadata retriever, keyed by the data source that Screens.asset builds. For a
 * live stream, the track's URL points at a local HTTP server whose /7.html page supplies the
 * stats. The server counts each request, so the tests can check how often the page is fetched.
 * serve must run before openAudio437830, because the track URL is built from site.
 */
package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The row menu's "Track info": progress dialog, a task, then the info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * after() stops the HTTP server and resets DataSource, so the served pages and the asset keys
     * do not leak between tests.
     */
    @Rule
    public final Screens screens = new Screens();
    /** The address of the server that serve starts. */
    private String site;

    @Test
    public void assetTrackShowsItsTagsWithoutStreamStatsAndKeepsThemThroughRotation() throws Exception {
        // The source is built first because addMetadata keys on it; the app's retriever finds
        // these tags only when it opens the same asset offset.
        DataSource source = screens.asset("tone_440.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tabuh Telu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sekaa Gong");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gending Bali");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        ActivityController<Audio437708> controller = screens.open(Audio437708.class);
        Dialog dialog = openTrackInfo(controller.get(), 0);

        String title = text(dialog, R.id.title_text);
        // The title must join the track's own name with all four tags.
        for (String shown : new String[]{"Tone 440 Hz", "Tabuh Telu", "Sekaa Gong", "Gending Bali", "1998"}) {
            assertTrue(title, title.contains(shown));
        }
        // An asset has no stream stats, so that view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Three seconds of a 440 Hz sine tone", text(dialog, R.id.description_text));

        // Destroys and rebuilds the activity, as a configuration change would.
        controller.recreate();
        // Robolectric's showDialog keeps its own dialogs, so the framework's restore of the open
        // managed dialog (onCreateDialog, onPrepareDialog, show) is asked for here.
        controller.get().showDialog(2);
        ShadowLooper.idleMainLooper();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The dialog must be a new instance that is showing, not the one from before the rebuild.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(View.GONE, restored.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsListenersAndBitrateFromItsStatusPage() throws Exception {
        // In this test the fields are read as 12 listeners, 20 peak, 100 maximum, 10 as the "of"
        // value and 128 kbps, and the last field is the title with &amp; decoded.
        AtomicInteger requests = serve("<html><body>12,1,20,100,10,128,Kecak &amp; Tari</body></html>");
        // Only /7.html has a handler, so a count of 1 shows that the app asked for the status page
        // at that path on the stream's host.
        Audio437830 activity = screens.openAudio437830(3, site + "/stream").get();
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
        Audio437830 activity = screens.openAudio437830(3, site + "/stream").get();
        Dialog dialog = openTrackInfo(activity, 3);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the dismissal posted by the OK button before the menu is chosen again.
        ShadowLooper.idleMainLooper();

        Dialog again = openTrackInfo(activity, 3);
        assertEquals("Live stream", text(again, R.id.title_text));
        // Still 1: the unreadable result is kept and the page is not requested again.
        assertEquals(1, requests.get());
    }

    /** Chooses "Track info" in the row menu of the track and waits for the info dialog (none is open before). */
    private Dialog openTrackInfo(Activity activity, int track) {
        // The item id is the track's row index, and group 6 selects Track info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Each pass runs the services the app started and idles the looper; the check for
        // title_text passes over the progress dialog, which lacks that view.
        screens.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Serves the status page at /7.html; counts the requests. */
    private AtomicInteger serve(String page) throws Exception {
        // The handler runs on the server's thread, so the count is atomic.
        AtomicInteger requests = new AtomicInteger();
        site = screens.serve("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Sets a fixed Content-Length from body.length; this must come before the body is
            // written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client's read completes.
            exchange.close();
        });
        return requests;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
