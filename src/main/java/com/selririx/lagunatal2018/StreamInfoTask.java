package com.selririx.lagunatal2018;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from the SHOUTcast v1 page "7.html" of the stream's server,
 * whose body holds one line "current,status,peak,max,unique,bitrate,songtitle". The listener is
 * called on the main thread: onLoaded with the status; or, on a failure, onError with the stream
 * URL and an ERROR_ code, then onLoaded(TrackMetadata.empty()), so that the waiting dialog closes.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    interface DownloadListener {
        void onLoaded(TrackMetadata metadata);

        /** source is the stream URL that was asked for. */
        void onError(String source, int code);
    }

    /** The server has no status page for this stream: its answer holds no status line. */
    static final int ERROR_NO_METADATA = -1;
    /** The page could not be read (no connection, timeout); asking again may work. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String source;
    private int errorCode;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        source = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(source);
            URLConnection urlConnection = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                errorCode = ERROR_NO_METADATA;
                return null;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream itself instead of the page to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_NO_METADATA;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_METADATA;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onLoaded(metadata);
        } else {
            listener.onError(source, errorCode);
            listener.onLoaded(TrackMetadata.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** Returns null when the page has no body with seven fields, the first six numbers. */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
