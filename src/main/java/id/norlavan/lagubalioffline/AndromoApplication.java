/*
 * Application subclass that installs MultiDex before anything else runs, keeps the resources and
 * application context in static fields once created, runs AppSetup.init, and switches analytics on
 * or off from a consent flag.
 */
package id.norlavan.lagubalioffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * appContext is null until onCreate has run, so consent must be applied after that point.
     */
    static void applyAnalyticsConsent(final boolean isUserOptedIn) {
        if (isUserOptedIn) {
			AnalyticsManager.setup(appContext);
		} else {
			AnalyticsManager.reset();
		}
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndromoApplication.resources = getResources();
        appContext = getApplicationContext();
		AppSetup.init();
    }
}
