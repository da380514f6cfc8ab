package id.norlavan.lagubalioffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body is written to a temporary file next to the target, which is
 * renamed to the target only once the whole body has arrived, so the target never holds part of a
 * download.
 */
public final class FileFetcher {

    /**
     * Sizes the reads and hears of the progress. reportProgress returning true stops the fetch.
     */
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each buffer and once more at the end. Returning true deletes the temp file,
         * and download returns false.
         */
        boolean reportProgress(long progressBytes);
    }

    /**
     * Up to 10 redirects are followed; the 11th redirect response throws.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private FileFetcher() {
    }

    /**
     * GETs url, following redirects (also between http and https), with accept as the Accept
     * header when it is not null. A status outside 2xx, or a Content-Type whose base type is in
     * unacceptableMimeTypes, throws an IOException and saves nothing, as does any other failure.
     *
     * @return true when outFile holds the whole body, false when cb asked to stop; then no file
     *         is left behind.
     */
    public static boolean download(String url, File outFile, String accept,
                                   Collection<String> unacceptableMimeTypes, DownloadCallback cb)
            throws IOException {
        if (url == null || outFile == null)
            throw new IOException("No URL or target file");
        URLConnection connection = open(url, accept);
        try {
            // Content-Type is only checked for HTTP and HTTPS connections.
            if (connection instanceof HttpURLConnection)
                checkContentType(connection.getContentType(), unacceptableMimeTypes);
            // -1 when unknown, and then the length check after the loop is skipped.
            long total = contentLength(connection);
            if (cb != null)
                cb.setTotalBytes(total);
            int bufferSize = cb != null ? cb.getBufferSize() : 0;
            // At least 8192 bytes, whatever the callback asks for, including 0 or a negative size.
            byte[] buffer = new byte[Math.max(bufferSize, 8192)];

            // getAbsoluteFile gives a bare name such as "a.mp3" a parent directory for the temp
            // file.
            File directory = outFile.getAbsoluteFile().getParentFile();
            if (directory != null)
                directory.mkdirs();
            // Kept in the target's directory so that renameTo does not have to cross file systems.
            File temp = File.createTempFile(outFile.getName() + "-", ".tmp", directory);
            boolean done = false;
            try {
                long soFar = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    // fill returns less than a full buffer only at the end of the stream. A
                    // 16384-byte body with an 8192-byte buffer takes three passes: 8192, 8192,
                    // then 0.
                    while (true) {
                        int filled = fill(in, buffer);
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            soFar += filled;
                        }
                        // Returning here closes both streams first. The finally below then deletes
                        // the temp file, because done is still false.
                        if (cb != null && cb.reportProgress(soFar))
                            return false;
                        if (filled < buffer.length)
                            break;
                    }
                }
                // Catches a body cut short: with a total of 1000 bytes and 600 received, this
                // throws. Receiving more than the total passes.
                if (total > 0 && soFar < total)
                    throw new IOException("Download ended after " + soFar + " of " + total + " bytes");
                // How File.renameTo treats an existing target depends on the platform, so the old
                // file is removed first.
                if (outFile.exists() && !outFile.delete())
                    throw new IOException("Unable to replace " + outFile.getPath());
                if (!temp.renameTo(outFile))
                    throw new IOException("Unable to rename " + temp.getPath() + " to " + outFile.getPath());
                done = true;
                return true;
            } finally {
                // Any exception leaves done false, and so does a stop request, so the partial temp
                // file never stays.
                if (!done)
                    temp.delete();
            }
        } finally {
            // Runs on every path, including a stop request and any exception.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /** The body's length, or -1 when unknown. */
    private static long contentLength(URLConnection connection) {
        // The header is parsed as a long, so bodies over 2 GB keep their size. getContentLength
        // returns an int and gives -1 for those. A header that cannot be parsed gives -1.
        String header = connection.getHeaderField("Content-Length");
        if (header != null) {
            try {
                return Long.parseLong(header.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return connection.getContentLength();
    }

    /** Reads until buffer is full or the stream ends; returns the count read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // read returns -1.
            int n = in.read(buffer, filled, buffer.length - filled);
            if (n < 0)
                break;
            filled += n;
        }
        return filled;
    }

    /**
     * Opens url and follows redirects by hand, because HttpURLConnection does not follow them
     * from one protocol to another. Returns a connection with a 2xx status.
     */
    private static URLConnection open(String url, String accept) throws IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = current.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (!(connection instanceof HttpURLConnection))
                return connection;
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(false);
            // Every hop is a GET, including those after a 307 or 308.
            http.setRequestMethod("GET");
            int code;
            try {
                code = http.getResponseCode();
            } catch (IOException e) {
                // Disconnects before rethrowing, since the caller never gets this connection to
                // disconnect.
                http.disconnect();
                throw e;
            }
            if (code >= 200 && code < 300)
                return http;
            String location = http.getHeaderField("Location");
            String message = http.getResponseMessage();
            // Only the returned connection is disconnected by download, so any connection not
            // returned is closed here first.
            http.disconnect();
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308;
            if (!redirect || location == null)
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + current);
            if (redirects >= MAX_REDIRECTS)
                throw new IOException("Too many redirects: " + url);
            current = new URL(current, location);
        }
    }

    private static void checkContentType(String contentType, Collection<String> unacceptable)
            throws IOException {
        // With no Content-Type, or nothing listed, no type is rejected.
        if (contentType == null || unacceptable == null || unacceptable.isEmpty())
            return;
        // Only the base type is compared: "Text/HTML; charset=utf-8" becomes "text/html".
        String base = contentType;
        int semicolon = base.indexOf(';');
        if (semicolon >= 0)
            base = base.substring(0, semicolon);
        base = base.trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptable) {
            // Null entries are skipped. The listed types are trimmed and lowercased the same way
            // as the base type.
            if (type != null && type.trim().toLowerCase(Locale.ROOT).equals(base))
                throw new IOException("Unacceptable content type " + contentType);
        }
    }
}
