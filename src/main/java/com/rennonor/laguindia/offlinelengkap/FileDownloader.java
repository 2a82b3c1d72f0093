/*
 * Runs as an IntentService: download requests are queued and handled one at a time on a worker
 * thread, while cancel requests are also recorded on the main thread in a concurrent set shared
 * with that worker. A request is checked against that set before it starts and after every buffer
 * read. It is then streamed to its file with throttled progress events and ends in DOWNLOADED,
 * CANCELLED or ERROR. Every event is a local broadcast whose action is the event name after
 * BROADCAST_PREFIX and whose extras are copied from the request.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL action for the same FROM_URI
 * stops the download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.rennonor.laguindia.offlinelengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.rennonor.laguindia.offlinelengkap.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennonor.laguindia.offlinelengkap.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker, hence
     * a concurrent set; an entry is used up by the first check that removes it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel names its download by the same FROM_URI extra, and the strings must match
            // exactly.
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The cancel intent is still queued like any other, and the superclass call keeps the
        // queue and the service's stop bookkeeping going.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker too and end here without doing anything.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // TO_PATH is required: without it new File(null) throws before any event is broadcast.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // This handles a cancel that arrived while the request waited in the queue: nothing is
        // fetched and no DOWNLOADING is sent.
        if (cancelledUris.remove(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 becomes an IOException, so it is reported as ERROR by the catch
            // below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + uri);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before matching, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header gives "". Entries in UNACCEPTABLE_MIME_TYPES must
            // therefore be lower case to match.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
            }
            // This is -1 when the server sends no length, and PROGRESS events then carry -1 as the
            // total until the last one.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send progress, since the clock is far
            // more than 250 ms past the epoch.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer read, so a cancel takes effect within one read; the
                    // part written so far is closed and then deleted.
                    if (cancelledUris.remove(uri)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // This allows at most one PROGRESS event per 250 ms, however small the reads
                    // are.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // A last progress event is always sent; with an unknown length the total becomes the
            // byte count, for example 5000 of 5000.
            broadcastProgress(intent, done, total < 0 ? done : total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException ex) {
            // The partial file is removed on any I/O failure, including a bad status or an
            // unacceptable content type.
            file.delete();
            Intent error = new Intent(intent);
            // Some exceptions carry no message; toString then still gives at least the exception's
            // class.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", ex.getMessage() != null ? ex.getMessage() : ex.toString());
            broadcast(error, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        // The request is copied so the byte counts travel with its extras; both counts are sent as
        // longs.
        Intent progress = new Intent(request);
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcast(progress, "PROGRESS");
    }

    private void broadcast(Intent request, String event) {
        // Receivers filter on actions such as BROADCAST_PREFIX + "PROGRESS". Only the request's
        // extras are copied, not its action or data.
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay extras travel with every event.
        intent.putExtras(request);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
