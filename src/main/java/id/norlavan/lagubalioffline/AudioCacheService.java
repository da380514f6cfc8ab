/*
 * Keeps a download cache of audio files for the current cache file and reports its changes over
 * local broadcasts. Calls such as startDownload, cancelDownload and deleteCache change the
 * in-memory AudioCacheMap and start FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater as separate services. Those services answer with local broadcasts, which the
 * four inner receivers turn back into map updates and re-broadcasts under the AudioCache prefix.
 * Maps reach the loader and saver through the static registry, keyed by cache file name, and
 * savingFile, loadingFile and queuedFile keep the same name from being saved or loaded twice at
 * once. activeCount and pendingUris track running downloads, so that when the last one ends the
 * service saves changed data and leaves the foreground.
 */
package id.norlavan.lagubalioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Maps a cache file name to the map that belongs to it, shared by every instance in the
     * process. It is created lazily as a ConcurrentHashMap on the first register call, so it stays
     * null until then and lookup must allow for that. startSave puts the map here before starting
     * the saver, whose intent carries only the name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Registers cacheMap under file, or removes the entry when cacheMap is null. A null or empty
     * name is ignored, and a second register for the same name replaces the earlier map.
     */
    public static void register(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cacheMap != null)
                    cacheRegistry.put(file, cacheMap);
                else
                    cacheRegistry.remove(file);
            }
        }
    }

    /**
     * Returns the map registered under file. It returns null when the name is null or empty, when
     * nothing has been registered yet, or when the name has no entry. The do/while(false) only
     * gives the checks a common exit through break.
     */
    public static AudioCacheMap lookup(String file) {
        AudioCacheMap cacheMap = null;
        do {
            if (file == null || file.length() == 0)
                break;
            if (cacheRegistry != null) {
                cacheMap = cacheRegistry.get(file);
                if (cacheMap != null)
                    break;
            }
            break;
        } while (false);
        return cacheMap;
    }

    /**
     * Set in onCreate. Every outgoing notice of this service goes through it, so listeners must
     * register with the same process-local manager.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSave refuses a second save of
     * the same name, and the saver receiver acts only on replies for a matching name and then
     * clears it.
     */
    private String savingFile;
    private AudioCacheApi.StatusListener listener;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file AudioCacheLoader is loading, or empty. loadFile uses it to skip a
     * repeated request, and the loader receiver ignores plain replies for any other name.
     */
    private String loadingFile;
    /**
     * Cache file the current map belongs to, empty until the first switchCacheFile. Downloads are
     * stamped with it, and downloader replies carrying the same name count as selected.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save ends. The saver receiver loads it and clears
     * it, and loadFile clears it when it loads that same name.
     */
    private String queuedFile = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Change detection rests on two wall-clock stamps: statusListener and merges set
     * lastChangeMillis, a SAVED reply sets lastSaveMillis, and hasChanges compares them.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through startDownload that have not ended yet. The service stays
     * in the foreground while it is above zero.
     */
    private int activeCount;

    /**
     * URIs of downloads this service started or saw start, or null when there are none. Every
     * remover sets an emptied set back to null.
     */
    private Set<String> pendingUris;

    /**
     * Turns the map's delete result into a DELETED broadcast, or into an error broadcast whose
     * localized message names the file.
     */
    private AudioCacheMap.CacheCallback cacheCallback = new AudioCacheMap.CacheCallback() {
        @Override
        public final void onDeleted(String uri, String file, boolean ok) {
        if (ok) {
            sendDeleted(uri, file);
        } else {
            sendErrorFor(uri, getString(R.string.unable_to_delete_file, file));
        }
        }};

    /**
     * The map of the current cache file. It is replaced when the cache file switches or a merge
     * completes, and set to null in onDestroy, which is why the public accessors check it for
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Attached as the listener of the current map. Each status change stamps lastChangeMillis,
     * which makes hasChanges true until the next save. The change is then broadcast as
     * STATUS_CHANGE, with the enum name of the status and the URI under the FILE extra, and passed
     * on to listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            {
                Intent intent = new Intent();
                do {
                    intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("id.norlavan.lagubalioffline.extra.STATUS", status.name());
                    intent.putExtra("id.norlavan.lagubalioffline.extra.FILE", uri);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null)
                        listener.onStatusChanged(uri, status);
                } while (false);
            }
        }};

    /**
     * Starts a save of the current map under currentFile only when there are unsaved changes. It
     * runs when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        do {
            if (hasChanges()) {
                startSave(currentFile, cache);
            }
        } while (false);
    }

    /**
     * Records in the private preferences file, under the key notfound_ plus the name, that
     * filename was merged away or missing. mergeCacheFile reads the same key and then skips that
     * file. apply writes in the background, so this call does not wait for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        do {
            if (filename == null || filename.length() <= 0)
                break;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs == null)
                break;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                break;
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        } while (false);
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver with only the name, so a
     * map can be found for that name. It does nothing for an empty name, a null map or a name
     * already being saved. savingFile is set before the service starts, so a second call made in
     * between is refused.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMap == null || filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        register(filename, cacheMap);
        intent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes currentFile the active cache file. If no map is registered under the name, a map is
     * set up, registered and a load is started. Otherwise the registered map gets this service's
     * callback and listener and becomes the current map.
     */
    private void setCurrentFile(String currentFile, boolean firstTime) {
        AudioCacheMap cacheMap = lookup(currentFile);
        do {
            if (cacheMap == null) {
                // On the first switch the current map is kept, so LOADED merges its entries.
                if (!firstTime || cache == null)
                    cache = new AudioCacheMap(cacheCallback);
                cache.listener = statusListener;
                register(currentFile, cache);
                loadFile(currentFile);
            } else {
                // A map found in the registry gets callback and listener hooked again, so its
                // deletes and status changes flow through this service.
                cacheMap.callback = cacheCallback;
                cacheMap.listener = statusListener;
                // Only on the first switch are the entries gathered before any file was current
                // merged into the registered map. Merging a map into itself is skipped.
                if (firstTime && cache != null && cacheMap != cache)
                    cacheMap.merge(cache);
                cache = cacheMap;
            }
        } while (false);
        this.currentFile = currentFile;
    }

    /**
     * True only when a change came strictly after the last save. A change at 5000 ms with a save
     * at 4000 ms gives true, and both at 5000 ms give false. Both stamps start at 0, so a fresh
     * service reports no changes.
     */
    private boolean hasChanges() {
        boolean changed = false;
        do {
            if (lastChangeMillis <= lastSaveMillis)
                break;
            changed = true;
        } while (false);
        return changed;
    }

    /**
     * Builds the downloading notification once and reuses it; callers change only the text and
     * progress before build. Its channel id must match the channel that onCreate creates on
     * Android O and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under filename whether or not it has changed. startSave still refuses
     * a name that is already being saved.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Adds uri to the pending set, creating the set on first use. Adding a URI twice leaves one
     * entry.
     */
    private void trackPending(String uri) {
        do {
            if (pendingUris == null)
                pendingUris = new ArraySet<String>();
            pendingUris.add(uri);
        } while (false);
    }

    /**
     * Broadcasts a generic ERROR with an empty FILE extra, for failures that come without a
     * message.
     */
    final void sendError() {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; the reply arrives
     * in AudioCacheLoaderReceiver. A queued load of the same name is dropped, since this call
     * covers it.
     */
    final void loadFile(String filename) {
        do {
            if (filename == null || filename.length() <= 0)
                break;
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(this.queuedFile))
                    this.queuedFile = "";
            }
        } while (false);
    }

    /**
     * The map setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String uri, int percent) {
        do {
            if (cache == null)
                break;
            cache.setProgress(uri, percent);
        } while (false);
    }

    /**
     * Like setProgress, this does nothing once the map is gone.
     */
    public final void setStatus(String uri, CacheItem.Status status) {
        do {
            if (cache == null)
                break;
            cache.setStatus(uri, status);
        } while (false);
    }

    /**
     * Announces a finished download, with the source in FROM_URI and the local file in TO_PATH. It
     * is sent both for downloads of the current map and for those the updater recorded in another
     * cache file.
     */
    final void sendDownloaded(String uri, String file) {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
            intent.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", file);
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        do {
            if (cache == null)
                break;
            cache.setDownloaded(uri, downloaded);
        } while (false);
    }

    /**
     * Turns FileDownloader broadcasts into changes of the current map. A reply is handled when it
     * names the current cache file (selected) or when the current map already tracks its URI;
     * DOWNLOADED is also passed to the updater when it is not selected. A branch that ends a
     * download lowers activeCount only when that download counted as pending, and the last one to
     * end saves changes and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("id.norlavan.lagubalioffline.extra.AUDIO_CACHE_FILENAME");
            boolean selected = false;

            // selected is true only when the reply names currentFile. A reply with no cache file
            // name never counts as selected.
            do {
                if (filename == null || !filename.equals(AudioCacheService.this.currentFile))
                    break;
                selected = true;
            } while (false);

            do {
                // DOWNLOADING marks the URI as pending even when this service did not queue it, so
                // a later reply for it lowers activeCount. Such a download never raised the count,
                // which is why every decrement is clamped at 0. The notice is re-broadcast under
                // the AudioCache prefix with the same URI and path.
                if ("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 &&
                            (selected || AudioCacheService.this.cache.contains(uri))) {
                        String file = intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        trackPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", file);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
                // A finished download. The method returns after this branch, so no later branch
                // sees a DOWNLOADED reply.
                if ("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                    do {
                        if (uri == null || uri.length() <= 0)
                            break;
                        if (selected || AudioCacheService.this.cache.contains(uri)) {
                            String file = intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH");
                            AudioCacheService.this.cache.setDownloaded(uri, true);
                            AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                            // Autoplay fires the caller's PendingIntent. A CanceledException is
                            // swallowed so the bookkeeping below still runs.
                            if (intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    do {
                                        try {
                                            playIntent.send();
                                        } catch (PendingIntent.CanceledException e) {
                                        }
                                    } while (false);
                                }
                            }
                            // A selected download counts as pending without checking the set.
                            // wasPending must be worked out before the URI is removed below, since
                            // isPending would then return false.
                            boolean wasPending = false;
                            do {
                                if (!selected) {
                                    if (!AudioCacheService.this.isPending(uri))
                                        break;
                                }
                                wasPending = true;
                            } while (false);
                            // The URI is removed whether or not it was pending, and the set goes
                            // back to null once empty.
                            do {
                                if (AudioCacheService.this.pendingUris == null)
                                    break;
                                AudioCacheService.this.pendingUris.remove(uri);
                                if (!AudioCacheService.this.pendingUris.isEmpty())
                                    break;
                                AudioCacheService.this.pendingUris = null;
                            } while (false);
                            sendDownloaded(uri, file);
                            // Only a pending download lowers the count. The last one to end (count
                            // 0 or below) resets it to 0, saves a changed map and removes the
                            // foreground notification. With two downloads running, the first to
                            // end leaves 1 and the service stays in the foreground.
                            do {
                                if (!wasPending)
                                    break;
                                AudioCacheService.this.activeCount--;
                                do {
                                    if (AudioCacheService.this.activeCount > 0)
                                        break;
                                    AudioCacheService.this.activeCount = 0;
                                    AudioCacheService.this.saveIfChanged();
                                    AudioCacheService.this.stopForeground(true);
                                } while (false);
                            } while (false);
                        }
                        // a download that belongs to another cache file is recorded there by the updater
                        do {
                            // Runs for every reply that does not name the current file, including
                            // one whose URI the current map also tracks, so such a download is
                            // recorded both here and in its own cache file. The cache file name,
                            // the URI and the path must all be non-empty.
                            if (selected)
                                break;
                            String file = intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH");
                            do {
                                if (filename == null || filename.length() <= 0)
                                    break;
                                if (uri == null || uri.length() <= 0)
                                    break;
                                if (file == null || file.length() <= 0)
                                    break;
                                // The original extras are copied first, so the autoplay flag and
                                // PendingIntent reach the updater; then the file name, KEY and
                                // PATH are set. The updater's answer comes back to
                                // AudioCacheUpdaterReceiver.
                                Intent downloadedIntent = new Intent("id.norlavan.lagubalioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                    downloadedIntent.putExtras(intent.getExtras());
                                downloadedIntent.putExtra("id.norlavan.lagubalioffline.extra.AUDIO_CACHE_FILENAME", filename);
                                downloadedIntent.putExtra("id.norlavan.lagubalioffline.extra.KEY", uri);
                                downloadedIntent.putExtra("id.norlavan.lagubalioffline.extra.PATH", file);
                                ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                            } while (false);
                        } while (false);
                    } while (false);
                    return;
                }
            } while (false);

            do {
                // Progress only updates the notification: nothing is broadcast and the map is not
                // changed. Missing byte counts default to 0.
                if ("id.norlavan.lagubalioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 &&
                            (selected || AudioCacheService.this.cache.contains(uri))) {
                        long progress = intent.getLongExtra("id.norlavan.lagubalioffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("id.norlavan.lagubalioffline.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH");
                        String name = "";
                        if (file != null) {
                            // keep only the part after the last path separator
                            int offset = file.lastIndexOf('/');
                            // For "/music/song.mp3" this gives "song.mp3". A backslash is tried
                            // only when there is no slash, and a bare "song.mp3" is shown as it
                            // is.
                            if (offset < 0)
                                offset = file.lastIndexOf('\\');
                            if (offset >= 0)
                                name = file.substring(offset + 1);
                            else
                                name = file;
                        }
                        // The byte counts are cast to int, with total as the maximum of the bar.
                        // For example, 512000 of 1024000 bytes shows the bar half full.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                    return;
                }
            } while (false);

            do {
                // Unlike DOWNLOADED, a cancelled URI leaves the pending set only when it counted
                // as pending. No CANCELLED notice is re-broadcast; the new status is the only
                // record.
                if ("id.norlavan.lagubalioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 &&
                            (selected || AudioCacheService.this.cache.contains(uri))) {
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.CANCELLED);
                        boolean wasPending = false;
                        do {
                            if (!selected) {
                                if (!AudioCacheService.this.isPending(uri))
                                    break;
                            }
                            wasPending = true;
                        } while (false);
                        do {
                            if (!wasPending)
                                break;
                            do {
                                if (AudioCacheService.this.pendingUris == null)
                                    break;
                                AudioCacheService.this.pendingUris.remove(uri);
                                if (!AudioCacheService.this.pendingUris.isEmpty())
                                    break;
                                AudioCacheService.this.pendingUris = null;
                            } while (false);
                            AudioCacheService.this.activeCount--;
                            do {
                                if (AudioCacheService.this.activeCount > 0)
                                    break;
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            } while (false);
                        } while (false);
                    }
                    return;
                }
            } while (false);

            do {
                // ERROR is the last branch, so it needs no return. A non-empty ERROR_MESSAGE is
                // re-broadcast as the FILE extra of an ERROR broadcast; without one, a generic
                // ERROR with an empty FILE goes out. The pending bookkeeping then follows the same
                // steps as for a cancel.
                if ("id.norlavan.lagubalioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                    do {
                        if (uri == null || uri.length() <= 0)
                            break;
                        if (!selected && !AudioCacheService.this.cache.contains(uri))
                            break;
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.ERROR);
                        do {
                            String errorMessage = intent.getStringExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory("android.intent.category.DEFAULT");
                                errorIntent.putExtra("id.norlavan.lagubalioffline.extra.FILE", errorMessage);
                                AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                                break;
                            }
                            AudioCacheService.this.sendError();
                        } while (false);

                        boolean wasPending = false;
                        do {
                            if (!selected) {
                                if (!AudioCacheService.this.isPending(uri))
                                    break;
                            }
                            wasPending = true;
                        } while (false);
                        do {
                            if (!wasPending)
                                break;
                            do {
                                if (AudioCacheService.this.pendingUris == null)
                                    break;
                                AudioCacheService.this.pendingUris.remove(uri);
                                if (!AudioCacheService.this.pendingUris.isEmpty())
                                    break;
                                AudioCacheService.this.pendingUris = null;
                            } while (false);
                            AudioCacheService.this.activeCount--;
                            do {
                                if (AudioCacheService.this.activeCount > 0)
                                    break;
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            } while (false);
                        } while (false);
                    } while (false);
                }
            } while (false);

        }

    }

    /**
     * Returns false when no download is pending or uri is null.
     */
    final boolean isPending(String uri) {
        boolean pending = false;
        do {
            if (pendingUris == null)
                break;
            if (uri == null)
                break;
            pending = pendingUris.contains(uri);
        } while (false);
        return pending;
    }

    /**
     * Downloads uri into the current cache without overwriting and without autoplay; see
     * startDownload for the result.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel only when the item is QUEUED or DOWNLOADING, and leaves other
     * states alone. Nothing is changed here: the CANCELLED reply handled by FileDownloaderReceiver
     * updates the status, the pending set and activeCount.
     */
    public final void cancelDownload(String uri) {
        do {
            CacheItem.Status status;
            if (cache == null)
                break;
            if (uri == null || uri.length() <= 0)
                break;
            status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("id.norlavan.lagubalioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
                intent.putExtra("id.norlavan.lagubalioffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.norlavan.lagubalioffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        } while (false);
    }

    /**
     * Returns true when the download is already running, has just been started or is already
     * cached, and false when there is no map, no URI or no network. A pending URI returns true at
     * once, so repeated requests do not start a second download. A cached entry counts only while
     * its file exists; one whose file was removed falls through and is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(uri))
            return true;
        if (cache == null)
            return false;
        if (uri == null || uri.length() <= 0)
            return false;
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                cache.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
                intent.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Checked before anything is counted or shown, so a false result here leaves activeCount
        // and the notification untouched.
        if (!NetworkUtils.isAvailable())
            return false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised and the service is put in the foreground once a download is sure to
        // be started, so every raise is matched by the downloader's reply. START makes it a started
        // service, so the screens unbinding does not destroy it before the reply comes.
        activeCount++;
        startService(new Intent("id.norlavan.lagubalioffline.AudioCache.action.START", null, this, AudioCacheService.class));
        startForeground(R.id.audio_download_notification, notification);
        // The file name is made and stored in the map before getPath is read, so TO_PATH points at
        // the new name inside the cache directory, which mkdirs creates if needed.
        cache.setStatus(uri, CacheItem.Status.QUEUED);
        File audir = new File(cache.getDirectory());
        audir.mkdirs();
        String file = cache.createFilename(uri);
        cache.setFilename(uri, file);
        // The intent carries the current cache file name, so the downloader's replies can be
        // matched as selected.
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
        intent.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("id.norlavan.lagubalioffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", autoplay);
        intent.putExtra("id.norlavan.lagubalioffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("id.norlavan.lagubalioffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            intent.putExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT", playIntent);
        intent.putExtra("id.norlavan.lagubalioffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("id.norlavan.lagubalioffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Tracked only after the downloader has been started. Its DOWNLOADING reply adds the same
        // URI again, which the set ignores.
        trackPending(uri);
        return true;
    }

    final void sendDeleted(String uri, String file) {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.DELETED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", uri);
            intent.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", file);
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    /**
     * Removes the downloaded file of uri. It returns false with no map, no URI, no network or an
     * item that is not cached, and true otherwise. An existing file is deleted by FileDeleteTask,
     * so the map update and the DELETED or error broadcast come later from the callback. A missing
     * file only resets the item to not downloaded and READY, with no broadcast.
     */
    public final boolean deleteCache(final String uri) {
        if (cache == null)
            return false;
        if (uri == null || uri.length() <= 0)
            return false;
        if (!NetworkUtils.isAvailable())
            return false;
        if (!cache.isCached(uri))
            return false;
        final String file = cache.getPath(uri);
        // An empty path skips both steps and still returns true.
        if (file != null && file.length() > 0) {
            if ((new File(file)).exists()) {
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean ok) {
                    if (ok) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                        sendDeleted(uri, file);
                    } else {
                        sendErrorFor(uri, getString(R.string.unable_to_delete_file, file));
                    }
                    }};
                FileDeleteTask task = new FileDeleteTask(callback);
                task.execute(file);
                return true;
            }
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * After onDestroy the map is gone, and an empty item is returned in place of null.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        boolean tracked = false;
        do {
            if (cache == null)
                break;
            tracked = cache.contains(uri);
        } while (false);
        return tracked;
    }

    public final boolean isCached(String uri) {
        boolean cached = false;
        do {
            if (cache == null)
                break;
            cached = cache.isCached(uri);
        } while (false);
        return cached;
    }

    /**
     * The path in the cache directory of a stored file name, such as CacheItem.filePath.
     */
    public final String getFilePath(String fileName) {
        // With no map, the directory of AudioCacheMap.EMPTY is used, so a path can still be formed
        // after onDestroy.
        AudioCacheMap cacheMap = cache != null ? cache : AudioCacheMap.EMPTY;
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getPath(String uri) {
        String path = "";
        do {
            if (cache == null)
                break;
            path = cache.getPath(uri);
        } while (false);
        return path;
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED for currentFile adopts the loaded map. A
     * MERGE_AND_DELETE LOADED folds the current map into the loaded one, deletes the loaded file
     * and marks it not found, so it is merged only once. Plain replies for names other than
     * loadingFile or currentFile are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    String loaded = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    do {
                        if (loaded == null || loaded.length() <= 0)
                            break;
                        // Merge replies come from mergeCacheFile and never concern the current
                        // file, so loadingFile is not touched in this branch.
                        boolean mergeAndDelete = intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            do {
                                if (loaded != null && loaded.length() > 0 &&
                                        !loaded.equals(currentFile)) {
                                    do {
                                        AudioCacheMap cacheMap = AudioCacheService.lookup(loaded);
                                        if (cacheMap != null) {
                                            if (cacheMap != null) {
                                                cacheMap.callback = cacheCallback;
                                                cacheMap.listener = statusListener;
                                                // The current entries are merged into the loaded
                                                // map, which then becomes the current map under
                                                // currentFile, so later saves write the combined
                                                // entries to the current cache file.
                                                if (cacheMap != cache && cache != null)
                                                    cacheMap.merge(cache);
                                                cache = cacheMap;
                                                register(currentFile, cache);
                                            }
                                            String fileToDelete = null;
                                            // The loaded file is looked up by name in the app's
                                            // private files directory and, if present, deleted in
                                            // the background without checking the result.
                                            File file = AudioCacheService.this.getFileStreamPath(loaded);
                                            do {
                                                fileToDelete = file.getAbsolutePath();
                                                if (!file.exists())
                                                    break;
                                                FileDeleteTask.DeleteCallback delcb = new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public final void onComplete(boolean ok) {}};
                                                FileDeleteTask task = new FileDeleteTask(delcb);
                                                task.execute(fileToDelete);
                                            } while (false);
                                            // Marking the file not found stops mergeCacheFile from
                                            // loading it again, and dropping its registry entry
                                            // leaves the map reachable only under currentFile. The
                                            // change stamp makes the next saveIfChanged write the
                                            // merged map.
                                            AudioCacheService.markNotFound(AudioCacheService.this, loaded);
                                            if (loaded != null && loaded.length() > 0) {
                                                do {
                                                    if (cacheRegistry == null)
                                                        break;
                                                    cacheRegistry.remove(loaded);
                                                } while (false);
                                            }
                                            lastChangeMillis = System.currentTimeMillis();
                                            sendLoaded(loaded);
                                        }
                                    } while (false);
                                }
                            } while (false);
                        } else {
                            // A load that finishes after a switch to another file is ignored.
                            // setCurrentFile runs before loadingFile is cleared, so if no map is
                            // registered under the name, its call to loadFile sees the same name
                            // and does not start the load again.
                            if (loaded.equals(currentFile)) {
                                setCurrentFile(loaded, true);
                                if (loaded.equals(queuedFile))
                                    queuedFile = "";
                                lastChangeMillis = System.currentTimeMillis();
                                sendLoaded(loaded);
                                loadingFile = "";
                            }
                        }
                    } while (false);
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String cancelled = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    // Cancel, not-found and error replies act only on the name in loadingFile,
                    // which is then cleared so the file can be loaded again.
                    if (cancelled != null && cancelled.equals(loadingFile)) {
                        sendCancelled(cancelled);
                        loadingFile = "";
                    }
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String notFound = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.MERGE_AND_DELETE", false);
                    // A missing merge file is only remembered, so mergeCacheFile will not ask for
                    // it again; no error is broadcast.
                    if (mergeAndDelete) {
                        AudioCacheService.markNotFound(AudioCacheService.this, notFound);
                    } else {
                        if (notFound != null && notFound.equals(loadingFile)) {
                            sendError();
                            loadingFile = "";
                        }
                    }
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.MERGE_AND_DELETE", false);
                    // A failed merge load is ignored. It is not marked not found, so a later
                    // mergeCacheFile tries it again.
                    if (!mergeAndDelete) {
                        if (error != null && error.equals(loadingFile)) {
                            sendError();
                            loadingFile = "";
                        }
                    }
                }
            } while (false);

        }

    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFile. Each of the three outcomes
     * clears savingFile so the same file can be saved again, then starts the load waiting in
     * queuedFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    String saved = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    if (saved != null && saved.equals(savingFile)) {
                        // Only SAVED moves lastSaveMillis. After a cancelled or failed save,
                        // hasChanges stays true and the next saveIfChanged tries again.
                        lastSaveMillis = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory("android.intent.category.DEFAULT");
                        savedIntent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", saved);
                        broadcastManager.sendBroadcast(savedIntent);
                        savingFile = "";
                        do {
                            if (queuedFile == null || queuedFile.length() <= 0)
                                break;
                            loadFile(queuedFile);
                            queuedFile = "";
                        } while (false);
                    }
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String cancelled = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    if (cancelled != null && cancelled.equals(savingFile)) {
                        sendCancelled(cancelled);
                        savingFile = "";
                        do {
                            if (queuedFile == null || queuedFile.length() <= 0)
                                break;
                            loadFile(queuedFile);
                            queuedFile = "";
                        } while (false);
                    }
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                    if (error != null && error.equals(savingFile)) {
                        sendError();
                        savingFile = "";
                        do {
                            if (queuedFile == null || queuedFile.length() <= 0)
                                break;
                            loadFile(queuedFile);
                            queuedFile = "";
                        } while (false);
                    }
                }
            } while (false);

        }

    }

    /**
     * Handles AudioCacheUpdater replies about downloads recorded in a cache file other than the
     * current one. SAVED fires autoplay and broadcasts DOWNLOADED, and for a pending URI also ends
     * its count. CANCELLED and ERROR only end the count of a pending URI and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.KEY");
                    do {
                        if (uri == null || uri.length() <= 0)
                            break;
                        String path = intent.getStringExtra("id.norlavan.lagubalioffline.extra.PATH");
                        if (intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                do {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                } while (false);
                            }
                        }
                        // The break after ending a pending download skips the second
                        // sendDownloaded below, so each reply is broadcast once.
                        if (isPending(uri)) {
                            do {
                                if (pendingUris == null)
                                    break;
                                pendingUris.remove(uri);
                                if (!pendingUris.isEmpty())
                                    break;
                                pendingUris = null;
                            } while (false);
                            AudioCacheService.this.sendDownloaded(uri, path);
                            activeCount--;
                            do {
                                if (activeCount > 0)
                                    break;
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            } while (false);
                            break;
                        }
                        AudioCacheService.this.sendDownloaded(uri, path);
                    } while (false);
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.KEY");
                    do {
                        if (uri == null || uri.length() <= 0)
                            break;
                        boolean wasPending = false;
                        do {
                            if (!isPending(uri))
                                break;
                            wasPending = true;
                        } while (false);
                        do {
                            if (!wasPending)
                                break;
                            do {
                                if (pendingUris == null)
                                    break;
                                pendingUris.remove(uri);
                                if (!pendingUris.isEmpty())
                                    break;
                                pendingUris = null;
                            } while (false);
                            do {
                                activeCount--;
                                do {
                                    if (activeCount > 0)
                                        break;
                                    activeCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                } while (false);
                            } while (false);
                        } while (false);
                    } while (false);
                }
            } while (false);

            do {
                if ("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.KEY");
                    do {
                        if (uri == null || uri.length() <= 0)
                            break;
                        boolean wasPending = false;
                        do {
                            if (!isPending(uri))
                                break;
                            wasPending = true;
                        } while (false);
                        do {
                            if (!wasPending)
                                break;
                            do {
                                if (pendingUris == null)
                                    break;
                                pendingUris.remove(uri);
                                if (!pendingUris.isEmpty())
                                    break;
                                pendingUris = null;
                            } while (false);
                            do {
                                activeCount--;
                                do {
                                    if (activeCount > 0)
                                        break;
                                    activeCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                } while (false);
                            } while (false);
                        } while (false);
                    } while (false);
                }
            } while (false);

        }
    }

    /**
     * Used for cancelled loads and cancelled saves alike; FILENAME carries the cache file name.
     */
    final void sendCancelled(String file) {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.CANCELLED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", file);
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    /**
     * Callers pass the item's URI as file, so FILE holds the URI and ERROR_MESSAGE the text. In
     * sendError, FILE is empty.
     */
    final void sendErrorFor(String file, String error) {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE", error);
            intent.putExtra("id.norlavan.lagubalioffline.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    /**
     * Announces that a cache file has been loaded, or merged into the current map.
     */
    final void sendLoaded(String file) {
        Intent intent = new Intent();
        do {
            intent.setAction("id.norlavan.lagubalioffline.AudioCache.broadcast.LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", file);
            broadcastManager.sendBroadcast(intent);
        } while (false);
    }

    /**
     * Switches the service to another cache file; filename must not be null. Nothing happens for
     * an empty name or the current name. The first switch, made while no file is current, takes
     * the firstTime path so the gathered entries are kept. Later switches register and save the
     * old map before leaving it. With no map (after onDestroy), nothing is saved and the new file
     * is set up directly.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                register(currentFile, cache);
                // Saved without checking hasChanges, so leaving a file writes it unless a save of
                // that name is already running. The registry entry keeps the old map reachable by
                // name after cache is replaced.
                saveFile(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load filename for merging; the LOADED reply handled by
     * AudioCacheLoaderReceiver does the merge and deletes the file. Names marked not found, the
     * current name and empty names are skipped, and filename must not be null.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("id.norlavan.lagubalioffline.extra.FILENAME", filename);
                intent.putExtra("id.norlavan.lagubalioffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a LocalBinder built around this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up what the other methods rely on: the broadcast manager, the notification channel on
     * Android O and later, a usable map with statusListener attached, and the four receivers. Each
     * receiver is registered only if not already present, and savingFile and loadingFile are reset
     * along with their receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        do {
            broadcastManager = LocalBroadcastManager.getInstance(this);
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            do {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    break;
                NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            } while (false);
            do {
                // A new map is created when there is none or the current one is the shared EMPTY
                // map, so statusListener is never attached to EMPTY.
                if (cache != null) {
                    if (cache != AudioCacheMap.EMPTY)
                        break;
                }
                cache = new AudioCacheMap(cacheCallback);
            } while (false);
            cache.listener = statusListener;
            do {
                if (downloaderReceiver != null)
                    break;
                IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADED");
                do {
                    filter.addAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADING");
                    filter.addAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.PROGRESS");
                    filter.addAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.CANCELLED");
                    filter.addAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.ERROR");
                    filter.addCategory("android.intent.category.DEFAULT");
                    downloaderReceiver = new FileDownloaderReceiver();
                    if (downloaderReceiver == null)
                        break;
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                } while (false);
            } while (false);
            do {
                if (saverReceiver != null)
                    break;
                IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.SAVED");
                do {
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.CANCELLED");
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheSaver.broadcast.ERROR");
                    filter.addCategory("android.intent.category.DEFAULT");
                    saverReceiver = new AudioCacheSaverReceiver();
                    if (saverReceiver == null)
                        break;
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    savingFile = "";
                } while (false);
            } while (false);
            do {
                if (loaderReceiver != null)
                    break;
                IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.LOADED");
                do {
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.CANCELLED");
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheLoader.broadcast.ERROR");
                    filter.addCategory("android.intent.category.DEFAULT");
                    loaderReceiver = new AudioCacheLoaderReceiver();
                    if (loaderReceiver == null)
                        break;
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    loadingFile = "";
                } while (false);
            } while (false);
            do {
                if (updaterReceiver != null)
                    break;
                IntentFilter filter = new IntentFilter("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.SAVED");
                do {
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.CANCELLED");
                    filter.addAction("id.norlavan.lagubalioffline.AudioCacheUpdater.broadcast.ERROR");
                    filter.addCategory("android.intent.category.DEFAULT");
                    updaterReceiver = new AudioCacheUpdaterReceiver();
                    if (updaterReceiver == null)
                        break;
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                } while (false);
            } while (false);
        } while (false);
    }

    /**
     * Unregisters the receivers, after which replies no longer reach this instance, then saves
     * changes before dropping the map. The save must come first because saveIfChanged reads cache,
     * and the entry startSave puts in the registry keeps the map reachable by name afterwards.
     * Listener and callback are detached so that map no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        do {
            if (downloaderReceiver != null) {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
        } while (false);
        do {
            do {
                if (saverReceiver == null)
                    break;
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                savingFile = "";
            } while (false);
        } while (false);
        do {
            if (loaderReceiver != null) {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFile = "";
            }
        } while (false);
        do {
            if (updaterReceiver != null) {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }
        } while (false);
        do {
            saveIfChanged();
            if (cache != null) {
                cache.listener = null;
                cache.callback = null;
            }
            cache = null;
        } while (false);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles start requests, and every intent must carry an action. START only marks the service
     * as started, which startDownload uses to keep it alive while downloads run. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFile when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when hasChanges is true. DOWNLOAD and DELETE forward to
     * startDownload and deleteCache; SET_ITEM and unknown actions are ignored. START_NOT_STICKY
     * keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("id.norlavan.lagubalioffline.AudioCache.action.START")) {
            String filename;
            if (action.equals("id.norlavan.lagubalioffline.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                boolean onlyIfChanged = intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanges())
                    saveFile(filename);
            } else if (action.equals("id.norlavan.lagubalioffline.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                loadFile(filename);
            } else if (!action.equals("id.norlavan.lagubalioffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("id.norlavan.lagubalioffline.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI"),
                            intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.OVERWRITE", false),
                            intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("id.norlavan.lagubalioffline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("id.norlavan.lagubalioffline.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
