package id.norlavan.lagubalioffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the play modes. Indices are
 * positions in the list as shown; shuffling changes only the order in which advance() and
 * previous() visit them.
 */
public class Playlist {

    /** Asset subfolder that holds the shipped audio files (src/main/assets/audio). */
    static final String DEFAULT_FOLDER = "audio";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    private static Random random = new Random();

    /** Identifies the logical playlist (the screen's class name for the shipped lists). */
    public String id;
    public String name;
    /** Asset subfolder of the asset tracks; empty for none. */
    public String folder = DEFAULT_FOLDER;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the list was made from the resource arrays; kept through save and load. */
    long timestamp = System.currentTimeMillis();

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Play order while shuffled (indices into items); null until shuffle() first runs. */
    private int[] order;

    Playlist() {
    }

    /** Starts a new random sequence for the shuffle order of all playlists. */
    public static void reset() {
        random = new Random();
    }

    /**
     * A track list is expandable when any of its tracks is a remote file or a live stream; such a
     * list goes through the playlist manager instead of being built directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromWord(types[i]) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index out of range clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Index of the first item that isSameAs the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item whose url or uriAt equals uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).url) || uri.equals(uriAt(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Where the track is played from: folder + "/" + file for an asset, else its URL. */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        if (item.isAsset() && folder != null && folder.length() > 0) {
            return folder + "/" + item.url;
        }
        return item.url;
    }

    /** True when the track at index is this playlist's current track and has something to play. */
    public boolean canPlayAt(int index) {
        String uri = uriAt(index);
        return index == currentIndex && uri != null && uri.length() > 0;
    }

    /** Same logical playlist: same id (or the same instance). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** Same playlist with the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (!isSamePlaylist(other)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (shuffleMode != other.shuffleMode || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return Arrays.equals(shuffledOrder(), other.shuffledOrder());
    }

    /** Same instance, or the same playlist in the same order at the same current track. */
    public boolean isEqualTo(Playlist other) {
        return other == this || hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /**
     * Makes a new random play order. The current track stays current and comes first, so every
     * other track follows it once.
     */
    public void shuffle() {
        int n = items.size();
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = o[i];
            o[i] = o[j];
            o[j] = t;
        }
        for (int k = 0; k < n; k++) {
            if (o[k] == currentIndex) {
                o[k] = o[0];
                o[0] = currentIndex;
                break;
            }
        }
        order = o;
    }

    /**
     * Moves to the next track in play order. An automatic advance in ONE_TRACK mode stays on the
     * current track. Past the last track it wraps in ALL_TRACKS mode; otherwise it returns false
     * and the current track is left as it was. With no current track it goes to the first.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] o = playOrder();
        int next = positionOf(o, currentIndex) + 1;
        if (next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = o == null ? next : o[next];
        return true;
    }

    /**
     * Moves to the track before the current one in play order. Before the first it wraps in
     * ALL_TRACKS mode; otherwise it returns false. With no current track it goes to the first.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] o = playOrder();
        int position = positionOf(o, currentIndex);
        int prev = position == -1 ? 0 : position - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = n - 1;
        }
        currentIndex = o == null ? prev : o[prev];
        return true;
    }

    /** The shuffled order in use, or null when the order is sequential. */
    private int[] shuffledOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()
                ? order : null;
    }

    /** Like shuffledOrder, but makes the shuffled order first when it is wanted and missing. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder() == null) {
            shuffle();
        }
        return shuffledOrder();
    }

    private int positionOf(int[] o, int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (o == null) {
            return index;
        }
        for (int k = 0; k < o.length; k++) {
            if (o[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** One track from the parallel resource arrays; a missing title or description is "". */
    private static AudioItem makeItem(int i, String[] files, String[] titles, String[] descriptions,
            String[] types) {
        return new AudioItem(AudioItem.Source.fromWord(types[i]), files[i],
                titles != null && i < titles.length ? titles[i] : "",
                descriptions != null && i < descriptions.length ? descriptions[i] : "");
    }

    private static int trackCount(String[] files, String[] types) {
        return files == null || types == null ? 0 : Math.min(files.length, types.length);
    }

    /** Builds a playlist directly, for example from the four track arrays of a screen. */
    public static class PlaylistBuilder {
        /** Becomes the playlist's name. */
        public String key;
        public String id;
        /** Set by the screens; a playlist keeps no type, as nothing reads it. */
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds the tracks of the parallel string arrays files, titles, descriptions and types. */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < trackCount(files, types); i++) {
                items.add(makeItem(i, files, titles, descriptions, types));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Expands a playlist: builds its items from the four track arrays. Runs on the playlist
     * manager's worker thread; cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        private static final int NEW = 0;
        private static final int STARTED = 1;
        private static final int RUNNING = 2;
        private static final int DONE = 3;

        public String artist;
        public String artwork;
        public String album;
        public String genre;

        private final String id;
        private final String name;
        private volatile int phase = NEW;
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            phase = STARTED;
            return this;
        }

        /** The expanded playlist, or null when cancelled or a track type is unknown. */
        public Playlist build() {
            phase = RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.artist = artist;
                playlist.artwork = artwork;
                playlist.album = album;
                playlist.genre = genre;
                for (int i = 0; i < trackCount(files, types); i++) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem item = makeItem(i, files, titles, descriptions, types);
                    item.artist = artist;
                    item.album = album;
                    playlist.items.add(item);
                }
                return cancelled ? null : playlist;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            } finally {
                phase = DONE;
            }
        }

        /** Tracks added, building not begun yet. */
        public boolean isStarted() {
            return phase == STARTED;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files: the playlist, its items and
     * the time it was made (timestamp). Saving keeps the playlist's own timestamp, so a list that
     * is loaded and saved again still ages.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile StorageState state = StorageState.IDLE;
        /** When the stored playlist was made (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
            if (playlist != null) {
                timestamp = playlist.timestamp;
            }
        }

        /**
         * Reads the playlist file. Throws FileNotFoundException when there is none, IOException
         * when it cannot be read or its content is not a playlist. When cancelled meanwhile it
         * returns with state CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StorageState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && state != StorageState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            if (state == StorageState.CANCELLED) {
                return;
            }
            try {
                Playlist p = fromJson(new JSONObject(text));
                if (state == StorageState.CANCELLED) {
                    return;
                }
                playlist = p;
                timestamp = p.timestamp;
                state = StorageState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** The loaded playlist (or the one given to the constructor). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, replacing the file only once the new content is complete. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                state = StorageState.FAILED;
                throw new IOException("No playlist to save");
            }
            state = StorageState.SAVING;
            String temp = filename + ".tmp";
            try {
                byte[] bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot replace " + filename);
                }
                state = StorageState.SAVED;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                context.deleteFile(temp);
                throw e;
            }
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("artist", p.artist);
            json.put("artwork", p.artwork);
            json.put("album", p.album);
            json.put("genre", p.genre);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject j = new JSONObject();
                j.put("type", item.source.word());
                j.put("url", item.url);
                j.put("title", item.title);
                j.put("description", item.description);
                j.put("artist", item.artist);
                j.put("album", item.album);
                j.put("year", item.year);
                items.put(j);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.timestamp = json.getLong("timestamp");
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.folder = json.has("folder") ? text(json, "folder") : DEFAULT_FOLDER;
            p.artist = text(json, "artist");
            p.artwork = text(json, "artwork");
            p.album = text(json, "album");
            p.genre = text(json, "genre");
            if (json.has("shuffleMode")) {
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (json.has("repeatMode")) {
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Source.fromWord(j.getString("type")),
                        j.getString("url"), text(j, "title"), text(j, "description"));
                item.artist = text(j, "artist");
                item.album = text(j, "album");
                item.year = text(j, "year");
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** The string under key, or null when there is none. */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }
    }
}
