package id.norlavan.lagubalioffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, installs the
 * toolbar, adds the About item and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout. Called from onCreate, so the views exist right after
     * super.onCreate returns in the subclass.
     */
    protected abstract void setContentView();

    /**
     * Subclasses do their own setup after calling super.onCreate, so by then the content, the
     * toolbar and the Up arrow are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // When the layout has no toolbar view, getSupportActionBar gives the theme's own
                // action bar, or null.
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up stays hidden unless a subclass returns true from isParentReachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so that views it creates there (such as inflated
     * ViewStubs) exist when onToolbarSwatchReady colours them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (primary == 0) {
            // A colour of 0 is taken as no colour. Note that -1 is also the int value of opaque
            // white (0xFFFFFFFF).
            onToolbarSwatchReady(-1, -1);
        } else {
            // Near-opaque black on light colours, the screens' default near-white on dark ones.
            int text = ColorUtils.calculateLuminance(primary) > 0.5 ? 0xDE000000 : 0xDFFFFFFF;
            // For example, primary 0xFFFFFFFF has luminance 1.0 and gets the dark text; 0xFF000000
            // has luminance 0 and gets the light text.
            onToolbarSwatchReady(primary, text);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // AppCompat passes the activity title on to the support action bar (the toolbar).
        setTitle(titleRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the items every screen has (About) to the options menu, after the screen's own items
     * (the screens pass false as the flag).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean replaceMenu) {
        // Inflating appends, so any items already in the menu stay first.
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    Intent intent = new Intent().setClassName(this, parents[0]);
                    // CLEAR_TOP with SINGLE_TOP brings back a parent instance already in the task
                    // and closes the screens above it, instead of stacking a new parent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // This runs even with no parent, so Up always closes this screen.
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        // Other items are left to the superclass and to fragments.
        return super.onOptionsItemSelected(item);
    }

    /** Called with the toolbar colour and a text colour readable on it; -1 for either means none. */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
    }

    /** Names of the parent screens; Up goes to the first. */
    public String[] getParentClassNamesArray() {
        // With an empty array, Up only finishes the screen.
        return new String[0];
    }

    /** Whether Up is shown in the toolbar. */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    // The hooks below are for analytics, ads and window colouring, which this build has no
    // service for (AnalyticsManager and AdManager are stand-ins), so the base never calls them.

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether Up can reach the screen's parent: the first class that the screen's
     * getParentClassNamesArray() names is an Activity that the manifest declares. The navigation
     * style that callers pass ("material") does not change the answer.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String navigationStyle) {
            // A screen that is not an AndromoActivity has no parent list, so the answer is false.
            String[] parents = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : null;
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // Passing false loads the class without running its static initialisers.
                Class<?> cls = Class.forName(parents[0], false, activity.getClassLoader());
                if (!Activity.class.isAssignableFrom(cls)) {
                    return false;
                }
                // The returned info is not used. Only the NameNotFoundException matters: it is
                // thrown when the manifest does not declare the class.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
