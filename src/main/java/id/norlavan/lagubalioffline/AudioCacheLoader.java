/*
 * Parsing runs on the IntentService worker thread, one intent at a time. The result then moves to
 * the main thread, where registering the map comes before sending the broadcast, so receivers can
 * look the map up as soon as they hear LOADED.
 */
package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the file name, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "id.norlavan.lagubalioffline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "id.norlavan.lagubalioffline.extra.MERGE_AND_DELETE";
    /**
     * The full action is this prefix plus the result word, for example BROADCAST + "LOADED".
     */
    static final String BROADCAST = "id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap map = null;
        String result;
        // A missing or empty name fails at once, without touching storage.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AtomicFile file = new AtomicFile(getFileStreamPath(filename));
                // readFrom adds entries only when the whole stream parses, and the stream is
                // closed either way.
                try (FileInputStream in = file.openRead()) {
                    map = new AudioCacheMap(null);
                    map.readFrom(new BufferedInputStream(in));
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                map = null;
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Clearing the map means a failed read never registers an empty map under the file
                // name.
                map = null;
                result = "ERROR";
            }
        }
        // The anonymous Runnable can only capture effectively final locals, hence these copies.
        final AudioCacheMap loaded = map;
        final String action = BROADCAST + result;
        // The registry and the service's receivers belong to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Registering before the broadcast lets a LOADED receiver find the map at once.
                if (loaded != null)
                    AudioCacheService.register(filename, loaded);
                Intent done = new Intent(action);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                done.putExtra(EXTRA_FILENAME, filename);
                done.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
            }
        });
    }
}
