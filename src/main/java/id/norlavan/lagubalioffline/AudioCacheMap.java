package id.norlavan.lagubalioffline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track uri. Every entry's file lives in one directory under
 * the app's files dir. All methods may be called from any thread; the listener is called outside
 * the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told of deletions that a map runs itself. This map runs none, so it never calls it.
     */
    public interface CacheCallback {
        void onDeleted(String uri, String file, boolean ok);
    }

    /**
     * A single shared instance: anything written to it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Name of the cache directory inside the app's files dir. */
    static final String DIRECTORY = "audio_cache";

    /** Start of the stored form written by writeTo, followed by a format version. */
    private static final int MAGIC = 0x41434d50;
    /**
     * readFrom rejects any other version, so a change to the entry layout needs a new value.
     */
    private static final int VERSION = 1;

    /**
     * Volatile so that a callback or listener set on one thread is seen by the threads setting
     * statuses, without taking the lock.
     */
    public volatile CacheCallback callback;
    public volatile AudioCacheApi.StatusListener listener;

    /**
     * Guarded by this. Insertion order is kept through snapshot and writeTo.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheCallback callback) {
        this.callback = callback;
    }

    /** The entry for uri, created if missing. Callers hold the lock. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes in the other map's entries. Where both have an entry the other's wins, except that a
     * downloaded file of this map whose file still exists is kept when the other's entry has no
     * downloaded file.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The other map is copied under its own lock before this lock is taken. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem theirs = e.getValue();
                CacheItem mine = items.get(e.getKey());
                // Example: mine is downloaded as "a.mp3", which is still on disk, and theirs is
                // not downloaded; theirs then gets downloaded=true and "a.mp3". If the file is
                // gone, theirs is taken as it is.
                if (mine != null && mine.downloaded && !theirs.downloaded && hasFile(mine)) {
                    theirs.downloaded = true;
                    theirs.filePath = mine.filePath;
                }
                items.put(e.getKey(), theirs);
            }
        }
    }

    private boolean hasFile(CacheItem item) {
        // An empty name counts as no file. getDirectory throws IllegalStateException when the
        // application context is not set.
        return item.filePath != null && item.filePath.length() > 0
                && new File(getDirectory(), item.filePath).exists();
    }

    /**
     * Creates or updates the entry and tells the listener.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        if (uri == null)
            return;
        // The listener hears NONE too.
        if (status == null)
            status = CacheItem.Status.NONE;
        synchronized (this) {
            entry(uri).state = status;
        }
        // Read once, so the check and the call use the same listener. It is called after the lock
        // is released, so it may call back into the map.
        AudioCacheApi.StatusListener l = listener;
        if (l != null)
            l.onStatusChanged(uri, status);
    }

    public void setProgress(String uri, int percent) {
        if (uri == null)
            return;
        synchronized (this) {
            // Stored as given; no range is enforced.
            entry(uri).progress = percent;
        }
    }

    /**
     * Creates or updates the entry. The listener is not called: it hears of statuses only.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        if (uri == null)
            return;
        synchronized (this) {
            entry(uri).downloaded = downloaded;
        }
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * NONE for an unknown uri.
     */
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * True when the entry is marked downloaded.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    /**
     * The full path of the entry's file, or "" when the uri has no entry or no file name.
     */
    public String getPath(String uri) {
        String name;
        synchronized (this) {
            CacheItem item = uri != null ? items.get(uri) : null;
            name = item != null ? item.filePath : null;
        }
        // Returns "" rather than the bare directory path.
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cache directory, a folder in the app's files dir. It is not created here.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        if (context == null)
            throw new IllegalStateException("The application context is not set yet");
        return new File(context.getFilesDir(), DIRECTORY).getPath();
    }

    /**
     * A file name for the uri's download, taken from the last segment of its path, that no other
     * entry uses and no file in the cache directory has.
     */
    public String createFilename(String uri) {
        String base = baseName(uri);
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        // Example: "track.v2.mp3" gives the stem "track.v2" and the extension ".mp3".
        String ext = dot > 0 ? base.substring(dot) : "";
        File directory = new File(getDirectory());
        synchronized (this) {
            for (int i = 0; ; i++) {
                // The candidates run "song.mp3", "song-1.mp3", "song-2.mp3" and so on, up to the
                // first free one.
                String candidate = i == 0 ? base : stem + "-" + i + ext;
                // The uri's own entry does not block a name, but a file on disk always does, even
                // this uri's own earlier file.
                if (!isNameTaken(candidate, uri) && !new File(directory, candidate).exists())
                    return candidate;
            }
        }
    }

    /** Callers hold the lock. */
    private boolean isNameTaken(String name, String uri) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (e.getKey().equals(uri))
                continue;
            String used = e.getValue().filePath;
            // Case is ignored, so "Song.mp3" and "song.mp3" count as the same name.
            if (used != null && used.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    private static String baseName(String uri) {
        String name = uri != null ? uri : "";
        int cut = name.indexOf('#');
        if (cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('?');
        if (cut >= 0)
            name = name.substring(0, cut);
        // Trailing slashes are dropped, so ".../album/" gives "album" rather than an empty name.
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // the undecoded segment is used
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII counts as plain, so any other char, such as 'é', becomes '_'. Each half
            // of a surrogate pair becomes its own '_'.
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_';
            sb.append(plain ? c : '_');
        }
        // no hidden files, and a name short enough for any file system
        while (sb.length() > 0 && sb.charAt(0) == '.')
            sb.deleteCharAt(0);
        // Example: a 100-char name ending in ".mp3" is cut to 76 chars and ".mp3" is appended,
        // giving 80. An extension over 10 chars is cut off along with the rest.
        if (sb.length() > 80) {
            int dot = sb.lastIndexOf(".");
            String ext = dot > 0 && sb.length() - dot <= 10 ? sb.substring(dot) : "";
            sb.setLength(80 - ext.length());
            sb.append(ext);
        }
        // A segment that is empty or all dots gives "audio".
        return sb.length() > 0 ? sb.toString() : "audio";
    }

    /**
     * Creates or updates the entry with the name its file is stored under.
     */
    public void setFilename(String uri, String filename) {
        if (uri == null)
            return;
        synchronized (this) {
            entry(uri).filePath = filename != null ? filename : "";
        }
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown uri. Never null.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Returns a new object, so callers cannot change the stored entry through it.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** Copies of all entries, in insertion order. */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copy.put(e.getKey(), new CacheItem(e.getValue()));
        return copy;
    }

    /**
     * Writes every entry to out. Entries are copied first, so the map can be changed meanwhile.
     * The stream is flushed but not closed.
     */
    public void writeTo(OutputStream out) throws IOException {
        // The entries are written outside the lock, from the copy.
        Map<String, CacheItem> copy = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        // Layout: int MAGIC, int VERSION, int count, then for each entry: uri, downloaded flag,
        // file name, status name, int progress. Each string is an int byte length followed by
        // UTF-8 bytes.
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            writeString(data, e.getKey());
            data.writeBoolean(item.downloaded);
            writeString(data, item.filePath);
            // Statuses are stored by name, so reordering the enum keeps old files readable; a
            // renamed status reads back as NONE.
            writeString(data, item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries stored by writeTo. Nothing is added unless the whole stream reads well.
     * The stream is not closed.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC)
            throw new IOException("Not an audio cache file");
        int version = data.readInt();
        if (version != VERSION)
            throw new IOException("Unknown audio cache file version " + version);
        int count = data.readInt();
        // A large count is only bounded by the stream, which then ends in an EOFException.
        if (count < 0)
            throw new IOException("Bad entry count " + count);
        Map<String, CacheItem> read = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String uri = readString(data);
            CacheItem item = new CacheItem();
            item.downloaded = data.readBoolean();
            item.filePath = readString(data);
            item.state = statusOf(readString(data));
            item.progress = data.readInt();
            // When a uri appears twice in the stream, the later entry wins.
            read.put(uri, item);
        }
        synchronized (this) {
            // Entries with the same uri are replaced and the others are kept. The listener is not
            // told.
            items.putAll(read);
        }
    }

    private static CacheItem.Status statusOf(String name) {
        for (CacheItem.Status status : CacheItem.Status.values()) {
            if (status.name().equals(name))
                return status;
        }
        return CacheItem.Status.NONE;
    }

    private static void writeString(DataOutputStream data, String s) throws IOException {
        // A null string is written as "", so it reads back as "", never null.
        byte[] bytes = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static String readString(DataInputStream data) throws IOException {
        int length = data.readInt();
        // 1 << 20 is 1,048,576 bytes per string. This keeps a corrupt length from causing a huge
        // allocation.
        if (length < 0 || length > 1 << 20)
            throw new IOException("Bad string length " + length);
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
