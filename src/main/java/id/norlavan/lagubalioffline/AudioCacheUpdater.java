package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * map registered under AUDIO_CACHE_FILENAME, or else the one stored in that file (a new one when
 * there is no file), gets KEY marked downloaded at PATH and is saved. SAVED or ERROR is
 * broadcast with the request's extras, KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "id.norlavan.lagubalioffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.lagubalioffline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "id.norlavan.lagubalioffline.extra.KEY";
    static final String EXTRA_PATH = "id.norlavan.lagubalioffline.extra.PATH";
    static final String BROADCAST = "id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x41435532;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A started service must enter the foreground soon after each start, so this runs for
        // every intent before it is queued.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Drops the foreground state and removes its notification once the queue has run out and
        // the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or foreign intent is dropped without any broadcast, so nobody waits for a reply
        // to it.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR unless all three extras are non-empty, a map is found or read, and the save
        // succeeds.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            // A registered map is changed in place, so its holder sees the new entry without
            // reading the file again.
            AudioCacheMap map = AudioCacheService.lookup(filename);
            if (map == null)
                map = load(filename);
            // A null from load means the file is unreadable; it is then left as it is instead of
            // being overwritten.
            if (map != null) {
                // Only the last path segment is stored: "/a/b/song.mp3" gives "song.mp3".
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (AudioCacheSaver.save(this, filename, map))
                    result = "SAVED";
            }
        }
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so that a receiver can match the reply to its request.
        if (intent.getExtras() != null)
            done.putExtras(intent.getExtras());
        done.putExtra(EXTRA_KEY, key);
        done.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
    }

    /** The map stored in the private file, a new one when there is none, null when unreadable. */
    private AudioCacheMap load(String filename) {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            AtomicFile file = new AtomicFile(getFileStreamPath(filename));
            try (FileInputStream in = file.openRead()) {
                map.readFrom(new BufferedInputStream(in));
            }
        } catch (FileNotFoundException e) {
            // nothing stored yet
        } catch (IOException | RuntimeException e) {
            // Any other read failure, including a malformed map, counts as unreadable rather than
            // empty.
            e.printStackTrace();
            return null;
        }
        return map;
    }
}
