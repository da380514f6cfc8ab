package id.norlavan.lagubalioffline;

/**
 * What AudioCacheService offers to the screens that use it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status set on an entry of a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
