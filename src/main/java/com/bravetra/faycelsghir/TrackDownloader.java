package com.bravetra.faycelsghir;

import java.io.IOException;

/**
 * Gets a live stream's status from its server's status page (see ShoutcastInfoTask) for a
 * DownloadCallback: {@code onResult} with the status; or {@code onError} with the stream's URL and
 * an error code, then, unless cancelled, {@code onResult} with no status, so the track's own info
 * is shown.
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
            TrackInfo info = ShoutcastInfoTask.read(url);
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
}
