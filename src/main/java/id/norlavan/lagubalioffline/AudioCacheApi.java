package id.norlavan.lagubalioffline;

/**
 * Implemented by AudioCacheService; holds the type of the listener to a cache map's statuses.
 */
public interface AudioCacheApi {

    /**
     * Told of every status set on an entry of a cache map.
     */
    interface StatusListener {
        /**
         * Called on the thread that set the status, after the map's lock is released.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
