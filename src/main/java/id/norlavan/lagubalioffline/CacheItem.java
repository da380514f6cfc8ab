package id.norlavan.lagubalioffline;

/**
 * One entry of the audio cache: whether the track's file has been downloaded, the name the file
 * is stored under in the cache directory, its current status and a per-item progress in percent.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    /** The stored file name inside the cache directory, not a full path. "" when none. */
    public String filePath = "";
    public Status state = Status.NONE;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies field by field; later changes to the copy's fields leave other unchanged.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        filePath = other.filePath;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A fresh item that is not downloaded, has no file and has status NONE. Never null.
     */
    public static CacheItem empty() {
        // A new instance on every call, so callers may change it without touching anyone else's
        // item.
        return new CacheItem();
    }
}
