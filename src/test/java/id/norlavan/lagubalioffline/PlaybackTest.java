/*
 * Robolectric tests that drive the Audio437708 screen as a user would, and check playback through
 * the screen's views, the notification manager, shared preferences and the broadcasts the player
 * sends. Before each test, setUp gives ShadowMediaPlayer each asset track's length. It also
 * collects every STATE_CHANGED state and ERROR message into two lists, so assertions read the
 * newest state with last(states). The helpers click and tapRow run the services an action started.
 * elapse moves the main looper's fake clock, running services before and after, so timers,
 * preparation, track ends and posted work all happen in order.
 */
package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: Audio437708 plays its tracks through AudioService, as a user drives the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Row i of the screen's list is TRACKS[i]: row 1 shows "Tone 523 Hz" and row 2 "Tone 659 Hz".
     */
    private static final String[] TRACKS = {"tone_440.ogg", "tone_523.ogg", "tone_659.ogg"};
    /** What the decoder finds in each track: its length in ms. */
    private static final int[] LENGTHS = {61000, 125000, 4000};

    /**
     * Every screen, started service and listener in these tests goes through this rule.
     */
    @Rule
    public final Screens screens = new Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the listener from setUp. JUnit builds a new instance per test, so
     * each test starts with empty lists.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The i-th track gets the i-th length, so 125000 ms shows as "2:05" and the 4000 ms third
        // track ends inside an elapse(4100). The 50 is ShadowMediaPlayer's preparation delay in
        // ms, which is why open and tapRow advance 100 ms.
        for (int i = 0; i < TRACKS.length; i++) {
            ShadowMediaPlayer.addMediaInfo(screens.asset(TRACKS[i]), new ShadowMediaPlayer.MediaInfo(LENGTHS[i], 50));
        }
        screens.listen(intent -> {
            // Only two actions are registered, so any action that does not end in STATE_CHANGED is
            // the ERROR broadcast.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("id.norlavan.lagubalioffline.extra.STATE"));
            } else {
                errors.add(intent.getStringExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE"));
            }
        }, "id.norlavan.lagubalioffline.broadcast.STATE_CHANGED", "id.norlavan.lagubalioffline.broadcast.ERROR");
    }

    @Test
    public void freshStartPlaysTheAutoPlayTrack() {
        // Index 2 is the third track, so "Tone 659 Hz" must be showing and playing with no tap.
        Audio437708 screen = open(new Intent(app, Audio437708.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Tone 659 Hz", text(screen, R.id.track_title));
        assertEquals("Playing", last(states));
    }

    @Test
    public void reopeningTheScreenLeavesThePlayingTrackAlone() {
        // The first screen plays row 2 and is closed. The reopened screen has no auto-play extra,
        // so the title it shows comes from the player still running.
        ActivityController<Audio437708> first = screens.open(Audio437708.class, new Intent(app, Audio437708.class));
        elapse(100);
        tapRow(first.get(), 2);
        screens.close(first);
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        assertEquals("Tone 659 Hz", text(screen, R.id.track_title));
        assertEquals("Playing", last(states));
    }

    @Test
    public void tappedTrackPlaysAndShowsItsTitleAndTimes() {
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        tapRow(screen, 1);
        // 50 ms of preparation fall inside tapRow's 100 ms, so after 1100 more ms about 1.1 s have
        // played and the time reads "0:01".
        elapse(1100);
        assertEquals("Tone 523 Hz", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", last(states));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek is delivered as a user drag (fromUser true) to 60000 ms. The time is read a
        // second later, after the position update has had looper time to run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        elapse(1000);
        assertEquals("1:00", text(screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopClears() {
        // With no tap, the screen plays track 0.
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        click(screen, R.id.pause);
        assertEquals("Paused", last(states));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks: its visibility is recorded now and must differ 500 ms later.
        int shown = time.getVisibility();
        elapse(500);
        assertTrue(shown != time.getVisibility());

        click(screen, R.id.play);
        elapse(100);
        assertEquals("Playing", last(states));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop is a menu item, and the service handles the stop command only when runServices runs
        // it.
        screens.runServices();
        assertEquals("Stopped", last(states));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping takes the player's notification down.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void trackEndsFollowTheRepeatModeSetByTheIndicator() {
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        tapRow(screen, 2);
        // Each indicator click moves the repeat mode on: ONE_TRACK first, then all songs, then
        // OFF, each with its toast.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // Cleared here, the list must then hold only what the replay of the 4000 ms track sends
        // within 4100 ms: a new preparation, then playback.
        states.clear();
        elapse(4100);
        assertEquals("Tone 659 Hz", text(screen, R.id.track_title));
        assertEquals("[Preparing, Playing]", states.toString());

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        elapse(4100);
        // With repeat all, the end of the last track (row 2) wraps to row 0.
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        tapRow(screen, 2);
        elapse(4100);
        // With repeat off, row 2 ends within 4100 ms and the player stops instead of going on.
        assertEquals("Stopped", last(states));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextInShufflePlaysEachTrackOnceAndTheMenuTurnsItOff() {
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        List<String> heard = new ArrayList<>();
        // The auto-played track counts as the first one heard. Two Next presses and three distinct
        // titles among three tracks mean each track played once.
        heard.add(text(screen, R.id.track_title));
        for (int i = 0; i < 2; i++) {
            click(screen, R.id.next);
            elapse(100);
            assertEquals("Playing", last(states));
            heard.add(text(screen, R.id.track_title));
        }
        assertEquals(3, heard.stream().distinct().count());
        assertTrue(heard.contains("Tone 523 Hz") && heard.contains("Tone 659 Hz"));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        // Shuffle is off now, so Next from row 0 must give row 1.
        tapRow(screen, 0);
        click(screen, R.id.next);
        elapse(100);
        assertEquals("Tone 523 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void notificationShowsTheTrackAndOpensTheScreenOnIt() {
        open(new Intent(app, Audio437708.class));
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Tone 440 Hz", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification carries exactly two action buttons.
        assertEquals(2, n.actions.length);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio437708.class.getName(), tap.getComponent().getClassName());
        // The content intent reopens this screen with fromNotification set. The reopened screen
        // must show the same track still playing.
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        Audio437708 reopened = open(tap);
        assertEquals("Tone 440 Hz", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 440 Hz", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Item id 2 is the track and group 4 the share entry of the row menu, so the text names
        // row 2's title.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone 659 Hz", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackWhoseSourceFailsReportsTheErrorAsTitle() throws IOException {
        // ShadowMediaPlayer throws this IOException when row 1's source is set. Its message must
        // come back as the single error broadcast and as the shown title.
        ShadowMediaPlayer.addException(screens.asset(TRACKS[1]), new IOException("Not an audio file"));
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        tapRow(screen, 1);
        assertEquals("[Not an audio file]", errors.toString());
        assertEquals("Stopped", last(states));
        assertEquals("Not an audio file", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void decoderErrorWhilePlayingStopsWithItsMessage() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 50);
        // Once 1000 ms of the track have played, the shadow player raises an error with these two
        // codes.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        // Registered after setUp's entry for the same asset, this 3000 ms info with its scheduled
        // error is the one the tapped row uses.
        ShadowMediaPlayer.addMediaInfo(screens.asset(TRACKS[1]), info);
        Audio437708 screen = open(new Intent(app, Audio437708.class));
        tapRow(screen, 1);
        // 50 ms of preparation plus 1000 ms of playback fit in this span, so the scheduled error
        // has fired.
        elapse(1100);
        assertEquals(1, errors.size());
        assertEquals("Stopped", last(states));
        // The exact message is not fixed here; only that the title shows whatever the error
        // broadcast carried.
        assertEquals(errors.get(0), text(screen, R.id.track_title));
        assertTrue(notifications().isEmpty());
    }

    /** Starts the screen; it binds the service and auto-plays, and the started commands are run. */
    private Audio437708 open(Intent intent) {
        Audio437708 screen = screens.open(Audio437708.class, intent).get();
        // 100 ms cover the 50 ms preparation delay, so the auto-played track has started.
        elapse(100);
        return screen;
    }

    private void elapse(long ms) {
        // Commands queued by the last action are handled before the clock moves. The second run
        // handles commands posted while the looper idled.
        screens.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        screens.runServices();
    }

    private void click(Audio437708 screen, int id) {
        // performClick returns true only if a click listener ran, so a view with no handler fails
        // here.
        assertTrue(screen.findViewById(id).performClick());
        screens.runServices();
    }

    private void tapRow(Audio437708 screen, int row) {
        // Uses the laid-out child at that position, so the row must already be on screen.
        assertTrue(Screens.list(screen).getChildAt(row).performClick());
        elapse(100);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file is named after AudioActivity, not Audio437708; REPEAT_MODE and
        // PLAYLIST_MODE are read from it.
        return app.getSharedPreferences("id.norlavan.lagubalioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(Audio437708 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String last(List<String> list) {
        // Gives null for an empty list, so a missing broadcast shows up as a failed comparison,
        // not an exception.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
