// Stand-in for the push-notification service's Application base class. It is a stand-in: a plain
// Application with nothing added.
package id.norlavan.lagubalioffline;

import android.app.Application;

public class AirBopApplication extends Application {
}
