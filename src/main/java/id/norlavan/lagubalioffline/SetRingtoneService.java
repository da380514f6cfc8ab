/*
 * Sets a track as the ringtone, notification sound or alarm sound from a request intent, one
 * request at a time on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras, then storeTrack opens the track's bytes from the assets,
 * the audio cache or a fresh download. writeToMediaStore (Android 10 and later) or writeToFile
 * (earlier) turns those bytes into a media store entry, whose URI becomes the default for the
 * type. Every outcome, success or failure, ends in a toast posted through mainHandler and a local
 * broadcast; mainHandler is made in onCreate, before any intent is handled.
 */
package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied to the
 * shared folder for that kind of sound (from the assets, from the audio cache, or fetched from its
 * URL), added to the media store and made the default. The user is told the outcome with a toast,
 * and the screens with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: a parcelable AudioItem, its asset subfolder, and a RingtoneManager type that
     * defaults to TYPE_RINGTONE when absent.
     */
    static final String EXTRA_AUDIO_ITEM = "id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "id.norlavan.lagubalioffline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts echo the sound type and, when one was given, the item; only the error
     * broadcast carries EXTRA_ERROR_MESSAGE.
     */
    static final String BROADCAST_RINGTONE_SET = "id.norlavan.lagubalioffline.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "id.norlavan.lagubalioffline.SetRingtoneService.ERROR";

    private static final String EXTRA_ERROR_MESSAGE = "id.norlavan.lagubalioffline.extra.ERROR_MESSAGE";

    /**
     * Posts toasts to the main looper, since onHandleIntent runs on a worker thread.
     */
    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The label is resolved before the try so that the success toast and the failure toast can
        // both name the kind of sound.
        String label = getString(labelFor(type));
        Intent result;
        try {
            Uri uri = storeTrack(item, folder, type);
            // The raw type is passed here, even when labelFor and directoryFor fell back to the
            // ringtone case for an unknown type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            String title = item.title != null && item.title.length() > 0 ? item.title : fileNameFor(item);
            showToast(getString(R.string.ringtone_set, label, title));
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            showToast(getString(R.string.unable_to_set_ringtone, label));
            String message = e.getMessage();
            result = new Intent(BROADCAST_ERROR);
            // Some exceptions have no message; e.toString() at least gives the exception class.
            result.putExtra(EXTRA_ERROR_MESSAGE, message != null ? message : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (item != null) {
            result.putExtra(EXTRA_AUDIO_ITEM, item);
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm gets the ringtone label; directoryFor uses the
     * same fallback for the folder.
     */
    private static int labelFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the track into the shared folder for the type and returns its media store entry. The
     * track is read from the assets under folder, from the audio cache's downloaded copy, or else
     * fetched from its URL first.
     */
    private Uri storeTrack(AudioItem item, String folder, int type) throws IOException {
        // The checks run before anything is opened, so a rejected request leaves no file behind.
        if (item == null || item.source == null) {
            throw new IOException("No track was given");
        }
        if (item.source.isLive()) {
            throw new IOException("A live stream cannot be copied");
        }
        if (item.url == null || item.url.length() == 0) {
            throw new IOException("The track has no file");
        }
        // The name is taken before any stream is opened; it is the same name on both write paths.
        String name = fileNameFor(item);
        File downloaded = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0
                        ? item.url : folder + "/" + item.url);
            } else {
                // A cached copy is read in place; only when there is none is the track downloaded
                // to a temporary file.
                String cached = AudioService.findCachedFile(item.url);
                if (cached == null) {
                    downloaded = download(item.url);
                    cached = downloaded.getPath();
                }
                in = new FileInputStream(cached);
            }
            // The input is closed whether or not writing succeeds, and the outer finally then
            // removes any downloaded temporary file.
            try {
                // From Android 10 the shared folders are written through the media store; before,
                // the file is written and then added to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return writeToMediaStore(in, item, name, type);
                }
                return writeToFile(in, item, name, type);
            } finally {
                in.close();
            }
        } finally {
            if (downloaded != null) {
                downloaded.delete();
            }
        }
    }

    /** Fetches url into a temporary file in the app's cache folder. */
    private File download(String url) throws IOException {
        // A temporary file in the cache folder; it is deleted unless the fetch completes, so a
        // failed download leaves nothing behind.
        File temp = File.createTempFile("sound-", ".tmp", getCacheDir());
        boolean done = false;
        try {
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            boolean complete = FileFetcher.download(url, temp, "audio/*", unacceptable,
                    new FileFetcher.DownloadCallback() {
                        @Override
                        public int getBufferSize() {
                            return 64 * 1024;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public boolean reportProgress(long progressBytes) {
                            return false;
                        }
                    });
            // An incomplete fetch, or no file at the end, is a failure even when FileFetcher threw
            // nothing.
            if (!complete || !temp.isFile()) {
                throw new IOException("Unable to download " + url);
            }
            done = true;
            return temp;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }

    /** The file name of the track (the last part of its address), made safe for a file system. */
    private static String fileNameFor(AudioItem item) {
        String name;
        // Asset names keep only the part after the last '/': "songs/b.mp3" gives "b.mp3", and a
        // name with no '/' is kept whole because lastIndexOf returns -1. A URL whose path ends in
        // "/tracks/b.mp3" also gives "b.mp3".
        if (item.isAsset()) {
            name = item.url.substring(item.url.lastIndexOf('/') + 1);
        } else {
            name = Uri.parse(item.url).getLastPathSegment();
        }
        // Blank names fall back to the title, then to "sound".
        if (name == null || name.trim().length() == 0) {
            name = item.title;
        }
        if (name == null || name.trim().length() == 0) {
            name = "sound";
        }
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters each become '_'; for example "a:b?.mp3" becomes "a_b_.mp3".
        name = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // A leading dot would hide the file, so ".mp3" becomes "_.mp3".
        if (name.startsWith(".")) {
            name = "_" + name;
        }
        return name;
    }

    /** The media store columns that describe the track as a sound of the type. */
    private static ContentValues soundValues(AudioItem item, String name, int type) {
        // Only the flag that matches the type is true, and the entry is marked as not music; the
        // title falls back to the file name.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later: a new media store entry in the type's shared folder, written through
     * the resolver. An older entry of this app with the same name is replaced.
     */
    private Uri writeToMediaStore(InputStream in, AudioItem item, String name, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativePath = directoryFor(type) + "/";
        try {
            // An earlier entry with the same name in the same folder is removed first; if the
            // delete throws, the insert still goes ahead.
            resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, relativePath});
        } catch (RuntimeException e) {
            // Nothing to replace, or not ours to: the media store picks another name.
        }
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The entry stays pending while its bytes are written and is cleared only after the copy
        // succeeds; on any failure the finally deletes the half-written entry.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("Unable to add " + relativePath + name + " to the media store");
        }
        boolean done = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Unable to write " + uri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, ready, null, null);
            done = true;
            return uri;
        } finally {
            if (!done) {
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException e) {
                    // Left pending; the media store drops it in time.
                }
            }
        }
    }

    /**
     * Before Android 10: the file is written into the type's shared folder (through a temporary
     * file, so no partial copy is left) and then added to the media store by its path.
     */
    private Uri writeToFile(InputStream in, AudioItem item, String name, int type)
            throws IOException {
        // The public folder for the type is created when missing; a failure to create it is
        // reported.
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory.getPath());
        }
        File target = new File(directory, name);
        // The temporary file sits in the same folder, for example ".b.mp3.part" for "b.mp3", so
        // the rename stays inside one directory and the leading dot hides the partial copy.
        File temp = new File(directory, "." + name + ".part");
        boolean written = false;
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            // An existing target is deleted first so the rename has a free name; if it cannot be
            // deleted, the old file is kept and the temporary file is removed.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + target.getPath());
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
            written = true;
        } finally {
            if (!written) {
                temp.delete();
            }
        }
        String path = target.getAbsolutePath();
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        try {
            // Removes an older entry for the same path so inserting does not add a second one.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            // Nothing to replace: the new entry is added all the same.
        }
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int count;
        // Copies until end of stream; neither stream is closed here, which is left to the callers.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String type = extension.length() > 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        return type != null ? type : "audio/*";
    }

    private void showToast(final String message) {
        // Capitalizes the first character in the default locale; an empty message is shown
        // unchanged.
        final String text = message.length() > 0
                ? message.substring(0, 1).toUpperCase(Locale.getDefault()) + message.substring(1)
                : message;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, since the service may already have stopped by the
                // time the posted toast runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
