package id.norlavan.lagubalioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services to callers in the same process. It holds the
 * service weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so callers must check
        // for it.
        serviceRef = new WeakReference<T>(service);
    }
}
