package com.bravetra.faycelsghir;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the status of a live stream from its SHOUTcast server, the page "7.html" at the stream's
 * host and port, for a DownloadCallback: {@code onResult} with the status; or {@code onError} with
 * the stream's URL and an error code, then, unless cancelled, {@code onResult} with no status, so
 * the track's own info is shown. The page's body is one line of seven comma-separated fields:
 * current listeners, stream status (1 = online), peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title, which may itself hold commas.
 */
class TrackDownloader extends CacheTask<String, DownloadResult> {

    interface DownloadCallback {

        void onResult(DownloadResult result);

        void onError(String url, int errorCode);
    }

    /** The server could not be reached or read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The task was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The server has no status page. */
    static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** More than a status page holds; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final DownloadCallback callback;
    private String url;
    private int errorCode;

    TrackDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            TrackInfo info = read(url);
            if (info != null) {
                return new DownloadResult(info);
            }
            errorCode = ERROR_NO_STATUS;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(url, errorCode);
            callback.onResult(new DownloadResult(null));
        }
    }

    @Override
    protected void onCancelled() {
        callback.onError(url, ERROR_CANCELLED);
    }

    /**
     * The status of the stream at {@code streamUrl}, or null when its server has no status page.
     */
    static TrackInfo read(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
        // the server sends the stream itself, not the page, to clients that are not browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            return parse(page.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a status page (tags and character entities allowed); null when it is not one.
     */
    static TrackInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
