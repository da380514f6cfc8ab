package id.norlavan.lagubalioffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. For an asset the url is the file name under the playlist's folder;
 * for a remote file or a live stream it is the network address.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-type words of the resource arrays are the names in
     * lower case: "asset", "remote", "live".
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The track-type word of this source. */
        String word() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Parses a track-type word; throws IllegalArgumentException for any other word. */
        static Source fromWord(String word) {
            if (word != null) {
                // Matching ignores surrounding blanks and case: " Remote " gives REMOTE.
                String w = word.trim().toLowerCase(Locale.ROOT);
                for (Source source : values()) {
                    if (source.word().equals(w)) {
                        return source;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        // Artist, album and year stay null here.
        return new AudioItem(Source.ASSET, "", "", "");
    }

    /** True for a remote file or a live stream: the item has a network URL. */
    public boolean hasUrl() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** True for a remote file that can be downloaded and cached (not a live stream). */
    public boolean isRemote() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Same track: same source, URL and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part, so an edited description is still the
        // same track.
        return other != null
                && (other == this
                || source == other.source
                && Objects.equals(url, other.url)
                && Objects.equals(title, other.title));
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The source is written by name and read back with valueOf, so renaming a constant breaks
        // items that are parceled across that change. A null source throws here.
        out.writeString(source.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads match the write order of
            // source, url, title and description. The writes and reads must be changed together.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
