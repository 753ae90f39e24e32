/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread, writing to a .part
 * file and renaming it into place only when the body is complete. Cancels are recorded on the main
 * thread in a static map keyed by source URI, and the worker checks that map before starting and
 * before each read. Every outcome goes out through AudioCacheLoader.reply as a copy of the request
 * intent.
 */
package com.bravetra.faycelsghir;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH (through TO_PATH + ".part"), sending ACCEPT_HEADER and
 * refusing the UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's
 * extras. The CANCEL action stops downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.player.extra.";
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";

    /**
     * Latest cancel time per source URI. Nothing here removes an entry, so it also stops later
     * requests for that URI whose TIMESTAMP is not newer.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, at once, so the download running on the worker thread sees it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel lands while the worker
        // is still inside a download. A cancel without TIMESTAMP counts from now.
        if (intent != null && "com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));

        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long time = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // For example, a cancel at 2000 stops requests stamped 1500 or 2000, but not 2500.
        return time != null && time >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue too; skipping every intent with an action leaves only
        // download requests, which carry none.
        if (intent == null || intent.getAction() != null)
            return;

        boolean cancelled = isCancelled(intent);
        File temp = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                AudioCacheLoader.reply(this, intent, BROADCAST + "DOWNLOADING");

                connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();
                if (code >= 400)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters and case are dropped before the lookup, so "Text/HTML; charset=UTF-8"
                // is checked as "text/html"; listed types must be lowercase.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException(getString(R.string.unacceptable_mime_type, type));

                // total is -1 when the server sends no length, and then only the time rule below
                // sends progress.
                long total = connection.getContentLength(), done = 0, shown = 0;
                temp.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    // The cancel flag is refreshed before every read, so a cancel is noticed once
                    // the current chunk has arrived.
                    for (int n; !(cancelled = isCancelled(intent)) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress goes out at most every 250 ms, plus once at the last byte when
                        // the length is known; shown starts at 0, so the first chunk always
                        // reports.
                        if (System.currentTimeMillis() - shown >= 250 || done == total) {
                            shown = System.currentTimeMillis();
                            Intent progress = new Intent(intent);
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            AudioCacheLoader.reply(this, progress, BROADCAST + "PROGRESS");
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }

            if (cancelled) {
                temp.delete();
                AudioCacheLoader.reply(this, intent, BROADCAST + "CANCELLED");
            } else if (temp.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH"))))
                AudioCacheLoader.reply(this, intent, BROADCAST + "DOWNLOADED");
            else
                throw new IOException("cannot write " + intent.getStringExtra(EXTRA + "TO_PATH"));
        } catch (IOException e) {
            // A failed rename also lands here, so every IOException removes the .part file and
            // replies ERROR with the message added to a copy of the request.
            temp.delete();
            Intent error = new Intent(intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            AudioCacheLoader.reply(this, error, BROADCAST + "ERROR");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
