package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the private file of that
 * name and broadcasts SAVED or ERROR with the file name. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "id.norlavan.lagubalioffline.extra.FILENAME";
    static final String BROADCAST = "id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.";
    /** The notification channel that AudioCacheService creates. */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Every start uses this one id, so repeated starts update a single notification.
     */
    private static final int NOTIFICATION_ID = 0x41435331;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the work: a service started with startForegroundService
        // must call startForeground soon, or the system stops the app.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true removes the notification once the queue is done.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // With no registered map, the result is ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.lookup(filename);
        if (map != null && save(this, filename, map))
            result = "SAVED";
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(done);
    }

    /**
     * Replaces the private file filename with the map's entries as a whole, or leaves it as it
     * was when writing fails. Saves run one at a time, as the saver and the updater may write the
     * same file.
     */
    static synchronized boolean save(Context context, String filename, AudioCacheMap map) {
        AtomicFile file;
        try {
            file = new AtomicFile(context.getFileStreamPath(filename));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        FileOutputStream out = null;
        try {
            // AtomicFile writes a new file and keeps the old one as a backup: finishWrite commits
            // it, failWrite restores the old contents.
            out = file.startWrite();
            BufferedOutputStream buffered = new BufferedOutputStream(out);
            map.writeTo(buffered);
            // The buffer must be flushed before finishWrite syncs and closes out; unflushed bytes
            // would be lost.
            buffered.flush();
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // out is null when startWrite itself failed, so there is nothing to roll back.
            if (out != null)
                file.failWrite(out);
            return false;
        }
    }

    /**
     * The ongoing notification of the cache's helper services, on AudioCacheService's channel,
     * which is created here too when it does not exist yet.
     */
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26, a notification on a channel that does not exist is not shown.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // A quiet channel: hidden on the lock screen, with no badge, lights or vibration.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
