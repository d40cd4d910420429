package com.selririx.lagunatal2018;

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
 * Downloads one URL into a file, reporting progress to a Listener.
 */
public final class Downloader {

    public interface Listener {
        /** Bytes to read between two onProgress calls. */
        int getBufferSize();

        /** Returns true to abort the download. */
        boolean onProgress(long bytes);

        /** The response's length, or -1 when the server does not give one. */
        void setTotalBytes(long bytes);
    }

    private Downloader() {}

    /**
     * Sends acceptHeader as Accept. An HTTP error status, or a content type listed in
     * unacceptableMimeTypes (an HTML error page instead of audio), throws before anything is
     * written. onProgress gets the byte count after every getBufferSize() bytes and at the end. A
     * failed or aborted download leaves no file. Returns the number of bytes written.
     */
    public static long download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        InputStream in = null;
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage() + ": " + url);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("The server sent " + mimeType + " instead of the file: " + url);
                }
            }
            in = connection.getInputStream();
            listener.setTotalBytes(connection.getContentLength());
            return copy(in, target, listener);
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static long copy(InputStream in, File target, Listener listener) throws IOException {
        OutputStream out = new FileOutputStream(target);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            boolean aborted = false;
            int count;
            while (!aborted && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes - reported >= listener.getBufferSize()) {
                    reported = bytes;
                    aborted = listener.onProgress(bytes);
                }
            }
            if (!aborted && bytes > reported) {
                aborted = listener.onProgress(bytes);
            }
            complete = !aborted;
            return bytes;
        } finally {
            out.close();
            if (!complete) {
                target.delete();
            }
        }
    }
}
