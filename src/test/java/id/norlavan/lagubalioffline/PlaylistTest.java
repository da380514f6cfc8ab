package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 3: each audio screen shows its tracks (built, or loaded/expanded by its playlist manager). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens bind the player service; Robolectric hands them its binder. */
    @Before
    public void serveAudioService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @Test
    public void audio437708ListsItsAssetTracks() {
        Activity screen = Robolectric.buildActivity(Audio437708.class).setup().get();
        List<String> rows = rows(screen);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("Tone 440 Hz"));
    }

    /** Takes the screen's next request to its playlist manager and runs it, then delivers the broadcasts. */
    private Intent runManager() {
        Intent intent = shadowOf(app).getNextStartedService();
        Audio437830_PlaylistManager manager =
                Robolectric.buildService(Audio437830_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    /** The texts of the laid-out rows of the screen's track list. */
    private static List<String> rows(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            StartTest.collectTexts(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        System.out.println(screen.getClass().getSimpleName() + " rows: " + rows);
        return rows;
    }
}
