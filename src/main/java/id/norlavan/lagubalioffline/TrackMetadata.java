package id.norlavan.lagubalioffline;

/**
 * What the track info dialog shows beyond the playlist's own title and description: a
 * description (the song a live stream is playing, or a file's tags) and a live stream's
 * statistics from its SHOUTcast status page (7.html).
 */
public class TrackMetadata {
    /**
     * Has an empty description and all numbers 0.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    /** 1 when the stream's source is connected, 0 when not. */
    public final int online;
    public final int currentListeners;
    /** Unique listeners. */
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    private TrackMetadata(String description, int online, int currentListeners,
                          int totalListeners, int peakListeners, int maxListeners, int bitrate) {
        this.description = description;
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Metadata for a file from its tags. The description has one line each for the tag title
     * (only when it differs from the given title, which the dialog already shows), the artist,
     * the album and the year; empty tags are left out. Null tags give an empty description.
     */
    public TrackMetadata(FileMetadata tags, String title) {
        this(describe(tags, title), 0, 0, 0, 0, 0, 0);
    }

    /** The shared instance that stands for "no metadata"; callers compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when there is nothing to add to the title. */
    public String getDescription() {
        return description;
    }

    /**
     * Reads a SHOUTcast status page, whose body holds seven comma-separated values: current
     * listeners, stream status (1 = online), peak listeners, max listeners, unique listeners,
     * bitrate and the song title (which may itself hold commas), e.g.
     * {@code <html><body>12,1,20,100,10,128,Song title</body></html>}.
     *
     * @return the metadata, whose description is the song title, or null when the page does not
     * hold the seven values
     */
    static TrackMetadata fromStatusPage(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        // The lowercased copy is only used to find the body tags case-insensitively. The text is
        // then cut from page.
        final String lower = page.toLowerCase(java.util.Locale.ROOT);
        final int body = lower.indexOf("<body");
        if (body >= 0) {
            final int start = lower.indexOf('>', body);
            // A "<body" without a closing '>' is not a status page.
            if (start < 0) {
                return null;
            }
            // Without "</body" the text runs to the end of the page.
            final int end = lower.indexOf("</body", start);
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        // Strips any tags left inside the body, such as "<p>".
        text = text.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 leaves any further commas in the song title, e.g. "12,1,20,100,10,128,A, B"
        // gives the title "A, B".
        final String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The page order is current, status, peak, max, unique, bitrate. The constructor takes
        // them as status, current, unique, peak, max, bitrate.
        return new TrackMetadata(unescape(values[6].trim()), numbers[1], numbers[0], numbers[4],
                numbers[2], numbers[3], numbers[5]);
    }

    private static String describe(FileMetadata tags, String title) {
        if (tags == null) {
            return "";
        }
        final String lineSep = System.getProperty("line.separator");
        final StringBuilder text = new StringBuilder();
        // The comparison is exact, so a title that differs only in case or spacing is still
        // listed.
        if (!tags.title.equals(title)) {
            appendLine(text, tags.title, lineSep);
        }
        appendLine(text, tags.artist, lineSep);
        appendLine(text, tags.album, lineSep);
        appendLine(text, tags.year, lineSep);
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String line, String lineSep) {
        if (line != null && line.length() > 0) {
            // The separator goes only between lines, so there is none at the start or end.
            if (text.length() > 0) {
                text.append(lineSep);
            }
            text.append(line);
        }
    }

    /** Decodes the character references a server may write in the song title. */
    private static String unescape(String html) {
        if (html.indexOf('&') < 0) {
            return html;
        }
        final StringBuilder text = new StringBuilder(html.length());
        int i = 0;
        while (i < html.length()) {
            final char c = html.charAt(i);
            final int semi = c == '&' ? html.indexOf(';', i) : -1;
            // Only references of 1 to 9 characters between '&' and ';' are tried. An unknown one,
            // like "&nbsp;", is kept as written.
            if (semi > i + 1 && semi - i <= 10) {
                final String entity = html.substring(i + 1, semi);
                final String decoded = decodeEntity(entity);
                if (decoded != null) {
                    text.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            text.append(c);
            i++;
        }
        return text.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            default:
                break;
        }
        if (entity.startsWith("#")) {
            try {
                // "#x41" and "#65" both give "A". A value that is not a valid code point, or that
                // does not parse, returns null and is kept literally.
                final int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
