package id.norlavan.lagubalioffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file: title, artist, album and year. Missing tags are empty
 * strings, never null.
 */
public class FileMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public FileMetadata(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags of the retriever's data source. The year falls back to the year at the
     * start of the date tag (such as "20080101T000000.000Z") when the year tag is empty.
     */
    static FileMetadata read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A year tag holding only spaces also falls back to the date tag.
        if (year == null || year.trim().length() == 0) {
            year = yearOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
        }
        // All four values are trimmed, and null becomes "", so no field is ever null.
        return new FileMetadata(
                trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                trim(year));
    }

    private static String yearOf(String date) {
        // A year comes only from a date that starts with four digits. "2008-05" gives "2008", and
        // "May 2008" gives "".
        if (date != null && date.length() >= 4) {
            for (int i = 0; i < 4; i++) {
                if (!Character.isDigit(date.charAt(i))) {
                    return "";
                }
            }
            return date.substring(0, 4);
        }
        return "";
    }

    private static String trim(String value) {
        return value != null ? value.trim() : "";
    }
}
