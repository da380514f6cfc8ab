package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 3: each audio screen shows its tracks (built, or loaded/expanded by its playlist manager). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void audio437708ListsItsAssetTracks() {
        // Three asset tracks give three rows: title, then description.
        Activity screen = screens.open(Audio437708.class).get();
        List<String> rows = rows(screen);
        assertEquals(3, rows.size());
        assertEquals("Tone 440 Hz | Three seconds of a 440 Hz sine tone", rows.get(0));
        assertEquals("Tone 659 Hz | Three seconds of a 659 Hz sine tone", rows.get(2));
    }

    /** A tap makes the row's track current; a long press opens the row's context menu, headed by its title. */
    @Test
    public void rowTapMarksTheTrackAndLongPressOpensItsMenu() {
        Activity screen = screens.open(Audio437708.class).get();
        rows(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        rows(screen);
        // Only the tapped row is activated, marking the current track.
        assertTrue(list.getChildAt(2).isActivated());
        assertFalse(list.getChildAt(0).isActivated());

        // true means a listener handled the long press.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tone 523 Hz", shadowOf(menu).getTitle().toString());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void audio437830ExpandsSavesAndLoadsTheSavedListOnTheNextStart() throws Exception {
        ActivityController<Audio437830> first = screens.open(Audio437830.class);
        screens.runManager("LOAD");    // nothing saved yet: PLAYLIST_NOT_LOADED, so the screen expands
        screens.runManager("EXPAND");  // builds the list from the four arrays and saves it
        List<String> rows = rows(first.get());
        assertEquals(4, rows.size());
        assertEquals("Tone 392 Hz | Three seconds of a 392 Hz sine tone", rows.get(0));
        assertEquals("Live stream | A live radio stream", rows.get(3));
        // EXPAND writes the file even before onStop saves.
        assertTrue(saved().exists());
        screens.close(first);
        screens.runManager("SAVE");

        // The next start shows what the saved file holds: here a track served from this machine.
        JSONObject json = new JSONObject(read(saved()));
        // Adds a fifth item. A remote item's row shows only its title, with no " | " description.
        json.getJSONArray("items").put(new JSONObject().put("type", "remote")
                .put("url", "http://127.0.0.1:8080/tone.ogg").put("title", "Local tone"));
        write(saved(), json.toString());
        Audio437830 second = screens.open(Audio437830.class).get();
        screens.runManager("LOAD");
        rows = rows(second);
        assertEquals(5, rows.size());
        assertEquals("Local tone", rows.get(4));
    }

    /** Loading and saving again keeps the list's age, so a day after it was made it is rebuilt. */
    @Test
    public void aLoadedAndResavedListStillAgesAndIsRebuiltAfterADay() throws Exception {
        // 23 hours old is under a day, so LOAD keeps it instead of asking for an expansion.
        long made = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23);
        saveLocalTone(made);
        ActivityController<Audio437830> first = screens.open(Audio437830.class);
        screens.runManager("LOAD");
        assertEquals(Arrays.asList("Local tone"), rows(first.get()));
        screens.close(first);
        screens.runManager("SAVE");    // after PLAYLIST_LOADED
        screens.runManager("SAVE");    // in onStop
        JSONObject json = new JSONObject(read(saved()));
        // Two saves after loading still carry the original timestamp, not the save time.
        assertEquals(made, json.getLong("timestamp"));

        // Two hours later it is 25 hours old (here the file's time moves back instead of the clock).
        write(saved(), json.put("timestamp", made - TimeUnit.HOURS.toMillis(2)).toString());
        Audio437830 later = screens.open(Audio437830.class).get();
        screens.runManager("LOAD");    // 25 hours old: stale
        screens.runManager("EXPAND");
        // The stale list is replaced by the four built tracks.
        assertEquals(4, rows(later).size());
    }

    /** The Refresh item expands again with its spinner: the saved list gives way to the four arrays. */
    @Test
    public void refreshRebuildsTheListWithItsSpinner() throws Exception {
        // A timestamp of now keeps the saved one-track list fresh on LOAD.
        saveLocalTone(System.currentTimeMillis());
        Audio437830 screen = screens.open(Audio437830.class).get();
        screens.runManager("LOAD");
        assertEquals(Arrays.asList("Local tone"), rows(screen));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is the item's action view; it is set while expanding and cleared once EXPAND
        // has run.
        assertNotNull(refresh.getActionView());
        screens.runManager("SAVE");    // after PLAYLIST_LOADED
        screens.runManager("EXPAND");
        assertNull(refresh.getActionView());
        assertEquals(4, rows(screen).size());
    }

    /** A LOAD without a file name is answered by the manager's ERROR broadcast; the screen keeps its list. */
    @Test
    public void loadWithoutFileNameReachesTheScreenAsAnError() {
        Audio437830 screen = screens.open(Audio437830.class).get();
        screens.runManager("LOAD");
        screens.runManager("EXPAND");
        List<String> errors = new ArrayList<>();
        // The listener must be registered before the LOAD runs, or its ERROR broadcast goes
        // unseen.
        screens.listen(intent -> errors.add(
                intent.getStringExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS")),
                Audio437830_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // This LOAD carries no file name. Only ERROR_LOADING comes back, and the rows stay at
        // four.
        screen.startService(new Intent(Audio437830_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, screen, Audio437830_PlaylistManager.class));
        screens.runManager("LOAD");
        assertEquals(Arrays.asList("ERROR_LOADING"), errors);
        assertEquals(4, rows(screen).size());
    }

    /** A play that waits for Audio437830's list (as after a download) starts its track once the list is expanded. */
    @Test
    public void aPlayWaitingForTheListStartsWhenTheListIsExpanded() throws Exception {
        // "Tone 587 Hz" is row 1 of Audio437830; 50 ms preparation fits within the 100 ms idle
        // below.
        ShadowMediaPlayer.addMediaInfo(screens.asset("tone_587.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 50));
        screens.open(Audio437830.class);
        screens.runManager("LOAD");    // nothing saved yet: the screen expands
        Intent load = Audio437830_PlaylistManager.createLoadIntent(app, "Audio437830_playlist.json");
        // Asks for track 1 before any list exists. The service gets the playlist id, the manager
        // prefix and a load intent to wait on.
        screens.run(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio437830.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio437830_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0)));
        screens.runManager("EXPAND");
        // Runs the 50 ms preparation of the track started once the list arrives.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AudioService player = screens.player.get();
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Tone 587 Hz", player.getCurrentItem().title);
    }

    /** A cancel that reaches a playlist manager before its queued expansion is the one answer to it. */
    @Test
    public void aCancelBeforeAQueuedExpansionIsReportedOnce() {
        List<String> errors = new ArrayList<>();
        screens.listen(intent -> errors.add(
                intent.getStringExtra("id.norlavan.lagubalioffline.PlaylistManager.extra.STATUS")),
                Audio437708_PlaylistManager.getActionPrefix() + "broadcast.ERROR",
                Audio437830_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        screens.open(Audio437830.class);
        screens.runManager("LOAD");    // nothing saved yet: the screen asks for an expansion
        // Takes the queued EXPAND so it can be handed to the manager after the cancel.
        Intent expand = screens.next(Audio437830_PlaylistManager.class);
        Audio437830_PlaylistManager manager =
                Robolectric.buildService(Audio437830_PlaylistManager.class, expand).create().get();
        // The CANCEL reaches onStartCommand before the queued expansion is handled, so the
        // expansion answers with CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(Audio437830_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);

        // Gives the Audio437708 manager a current playlist (an empty build) before its expansion.
        Audio437708_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        Audio437708_PlaylistManager other = Robolectric.buildService(Audio437708_PlaylistManager.class).create().get();
        other.onStartCommand(new Intent(Audio437708_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        other.onHandleIntent(new Intent(Audio437708_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        ShadowLooper.idleMainLooper();
        // One entry per manager: each cancel is reported exactly once.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_EXPANDING"), errors);
    }

    /** Rotation: onStop saves, the new screen loads the list again and still marks the current track. */
    @Test
    public void rotationKeepsTheListAndTheCurrentTrack() {
        ActivityController<Audio437830> controller = screens.open(Audio437830.class);
        screens.runManager("LOAD");
        screens.runManager("EXPAND");
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        rows(controller.get());
        list.getChildAt(1).performClick();
        // recreate stops the old screen, whose onStop queues the SAVE that runs before the new
        // screen's LOAD.
        controller.recreate();
        screens.runManager("SAVE");
        screens.runManager("LOAD");
        List<String> rows = rows(controller.get());
        assertEquals(4, rows.size());
        list = controller.get().findViewById(R.id.recycler);
        // The new screen still marks row 1, the track tapped before rotation.
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
    }

    private File saved() {
        // Same name as the load intent passed to the service above.
        return app.getFileStreamPath("Audio437830_playlist.json");
    }

    /** A saved list of Audio437830 made at the given time, with one remote track on this machine. */
    private void saveLocalTone(long made) throws Exception {
        // Saved form: timestamp in ms, id of the screen class, and the items array.
        write(saved(), "{\"timestamp\":" + made + ",\"id\":\"" + Audio437830.class.getName() + "\",\"items\":"
                + "[{\"type\":\"remote\",\"url\":\"http://127.0.0.1:8080/tone.ogg\",\"title\":\"Local tone\"}]}");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // The files directory may not exist yet when the test writes before the app has.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The texts of the laid-out rows of the screen's track list. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = Screens.list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            Screens.collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        // The rows are printed to help read a failing assertion.
        System.out.println(screen.getClass().getSimpleName() + " rows: " + rows);
        return rows;
    }
}
