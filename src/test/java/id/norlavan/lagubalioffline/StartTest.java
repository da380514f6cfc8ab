/*
 * Drives the app's screens through the Screens rule, which opens them and closes them, with their
 * services, once each test ends. Taps and menu choices go through Robolectric shadows rather than
 * real input, and each started screen is read from the shadow's queue of started intents. The
 * launcher test finds its screen from the manifest's launch intent instead of naming a class,
 * opens each audio screen from a list row, and checks Up. The About tests read its text views and
 * its analytics notice, and the last test measures a custom image view added to the About layout.
 */
package id.norlavan.lagubalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start: the manifest's launcher screen, as a device would start it; prints its texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * JUnit calls the rule's after() once each test ends, so every screen opened through it is
     * closed before the next test runs.
     */
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void launcherListsTheAudioScreensAndOpensEachAndUpReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's MAIN/LAUNCHER activity, so the test follows
        // whichever class the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name is only known at run time, so its type as an Activity is taken on trust
        // by this cast.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing launch gives the screen the same action and categories that a device's launcher
        // would give it.
        Activity start = screens.open(cls, launch).get();
        // Runs the tasks that startup posted to the main looper, so views filled in by posted work
        // are present before their texts are collected.
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        Screens.collectTexts(start.getWindow().getDecorView(), texts);
        System.out.println("Start screen shows: " + texts);
        writePng(start.getWindow().getDecorView(), new File("target/start.png"));
        // The titles come from getString, so the checks follow the string resources rather than
        // fixed text.
        assertTrue(texts.contains(start.getString(R.string.Audio437708_activity_title)));
        assertTrue(texts.contains(start.getString(R.string.Audio437830_activity_title)));

        ListView list = start.findViewById(R.id.screen_list);
        Class<?>[] audioScreens = {Audio437708.class, Audio437830.class};
        for (int i = 0; i < audioScreens.length; i++) {
            // Row i is expected to open audioScreens[i]; both the position and the id passed are
            // i.
            list.performItemClick(list.getChildAt(i), i, i);
            // Under Robolectric the click starts nothing; the shadow records the intent, and this
            // call takes it off the queue.
            Intent opened = shadowOf(start).getNextStartedActivity();
            assertEquals(audioScreens[i].getName(), opened.getComponent().getClassName());
            // Up on the audio screen goes back to its parent, the start screen.
            Activity audio = screens.open(audioScreens[i].asSubclass(Activity.class), opened).get();
            // The Up arrow shows only when this bit is set; a mask is used because other display
            // options may be set too.
            int options = ((AppCompatActivity) audio).getSupportActionBar().getDisplayOptions();
            assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Dispatches the home item the way the action bar's Up button does.
            shadowOf(audio).clickMenuItem(android.R.id.home);
            // Up must start the parent (the launcher class) and finish the audio screen; both
            // effects are checked.
            assertEquals(cls.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
            assertTrue(audio.isFinishing());
        }
    }

    @Test
    public void aboutShowsVersionDeveloperBuildAndCopyrightAndUpClosesIt() {
        Activity start = screens.open(MainActivity.class).get();
        // The About choice is clicked in the start screen's options menu, and the resulting intent
        // is used to open the About screen below.
        shadowOf(start).clickMenuItem(R.id.about);
        Intent about = shadowOf(start).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

        AndromoAboutActivity screen = screens.open(AndromoAboutActivity.class, about).get();
        // The expected values are matched with contains, so the labels placed around them do not
        // matter.
        assertTrue(text(screen, R.id.app_version).contains("1.0"));
        assertTrue(text(screen, R.id.app_developer).contains("Android Developer"));
        assertTrue(text(screen, R.id.build_version).contains("5.1.2/476"));
        assertTrue(text(screen, R.id.copyright).contains("2019"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    /** The About screen names the usage statistics only once the user has agreed to them. */
    @Test
    public void aboutShowsTheAnalyticsNoticeOnlyAfterConsent() {
        // The consent is static, so a fresh screen is opened after each setting and each check
        // sees the value that was in force when that screen was built.
        AndromoApplication.applyAnalyticsConsent(true);
        assertEquals(View.VISIBLE, screens.open(AndromoAboutActivity.class).get()
                .findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsConsent(false);
        assertEquals(View.GONE, screens.open(AndromoAboutActivity.class).get()
                .findViewById(R.id.analytics_notice).getVisibility());
    }

    /** An About image capped by a reference view that is none of its ancestors keeps the width it is given. */
    @Test
    public void aboutImageWithAnAbsentReferenceViewKeepsItsWidth() {
        AndromoAboutActivity screen = screens.open(AndromoAboutActivity.class).get();
        // The view is built from an attribute set: its width is fixed, it is capped by
        // app_version, and its ratio is 0.5. app_version is a sibling text view, not an ancestor.
        AspectRatioImageView image = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixed, "width").addAttribute(R.attr.referenceView, "@id/app_version")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        image.setImageResource(R.drawable.andromo_banner);
        ViewGroup parent = (ViewGroup) screen.findViewById(R.id.copyright).getParent();
        parent.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring the whole window at exactly 480 x 800 measures the image inside its parent.
        screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The expected width is the parent's content width; for example, a parent 480 wide with 16
        // padding on each side gives 448.
        assertEquals(parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), image.getMeasuredWidth());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Measures at exactly 480 x 800, lays out, then draws into an ARGB_8888 bitmap, so the image
     * does not depend on the host's screen.
     */
    static void writePng(View root, File file) throws Exception {
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // Layout must follow measure, or the views have no bounds and draw nothing.
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing; the boolean is ignored because an existing folder
        // also returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and Android ignores the quality value for that format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
