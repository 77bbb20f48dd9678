/*
 * Runs downloads on the single worker thread of an IntentService, so queued requests are handled
 * one after another in order. A caller starts the service with a request intent or a CANCEL
 * intent. onStartCommand records a cancel at once on the main thread, and onHandleIntent later
 * either clears that record or calls download. download streams the body into a .part file and
 * checks isCancelled between chunks, then renames or deletes the part file. Every outcome goes out
 * through LocalBroadcastManager as an intent built by reply, so only receivers in this process
 * hear it.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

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
 * Downloads FROM_URI to TO_PATH, one request at a time. The file is written next to TO_PATH and
 * renamed when complete. Each request is answered by DOWNLOADING, PROGRESS broadcasts and one of
 * DOWNLOADED, CANCELLED or ERROR (a request cancelled while queued gets only CANCELLED). Every
 * broadcast echoes FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * The action and extra names are private, so request intents built elsewhere must use these
     * same literal strings.
     */
    private static final String ACTION_CANCEL = "com.lanvotix.alfiyahmp3full.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lanvotix.alfiyahmp3full.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.lanvotix.alfiyahmp3full.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Applies both to connecting and to each read, so a server that stays silent for 20 seconds
     * fails the download with an IOException.
     */
    private static final int TIMEOUT_MILLIS = 20000;
    /**
     * The minimum gap between PROGRESS broadcasts, so a download sends at most about two progress
     * updates a second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel requests by URI, with the TIMESTAMP of the CANCEL intent. A download of that URI
     * requested no later than the CANCEL is cancelled, whether it is running or still queued. The
     * request is dropped when the CANCEL itself comes off the queue, since every download queued
     * before it has been handled by then. Written on the main thread in onStartCommand and read on
     * the worker thread.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is delivered, so download can use it without a
     * null check.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the
        // download that is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0) {
                // An empty or missing FROM_URI is not recorded. A missing TIMESTAMP is stored as
                // 0, which cancels only requests that carry 0 or none.
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        // The CANCEL intent is queued as well, so onHandleIntent can clear the record once every
        // earlier request has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A later CANCEL of the same URI has replaced the timestamp and stays.
            if (fromUri != null) cancelRequests.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        } else {
            download(intent);
        }
    }

    /**
     * For example, a CANCEL with TIMESTAMP 150 cancels requests stamped 100 or 150 but not one
     * stamped 200, so a track requested again after a cancel still downloads.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTimestamp = cancelRequests.get(fromUri);
        return cancelTimestamp != null && timestamp <= cancelTimestamp;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);

        // This check comes first, so a cancelled request answers CANCELLED even when the file
        // already exists, and it never sends DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            return;
        }

        File file = new File(toPath);
        // Without OVERWRITE an existing file is kept and counts as the download. Only complete
        // files get the name TO_PATH.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, request));
            return;
        }

        // Sent before connecting, so listeners see DOWNLOADING even for requests that then end in
        // ERROR.
        broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, request));

        // The bytes go to a sibling .part file, so TO_PATH never holds a partial download, and an
        // existing file there is untouched until the final rename.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        String errorMessage = null;
        try {
            // openConnection only sets up the connection; getResponseCode below sends the request,
            // so the timeouts and Accept header set here apply to it.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any status other than 200 is an error, including other 2xx codes such as 206; for
            // example, a 404 gives "<uri>: HTTP 404".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = fromUri + ": HTTP " + responseCode;
            }

            if (errorMessage == null) {
                // The type is compared without its parameters, e.g. "text/html; charset=utf-8"
                // counts as "text/html".
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Matching ignores case, so "Text/HTML" also matches an entry "text/html". With no
                // content type or no list, every type is accepted.
                if (contentType != null && unacceptableMimeTypes != null) {
                    int posSep = contentType.indexOf(';');
                    String mimeType = ((posSep >= 0) ? contentType.substring(0, posSep) : contentType).trim();
                    for (String unacceptable : unacceptableMimeTypes) {
                        if (mimeType.equalsIgnoreCase(unacceptable)) {
                            errorMessage = fromUri + ": unacceptable content type " + mimeType;
                            break;
                        }
                    }
                }
            }

            if (errorMessage == null) {
                // Creates missing parent folders so FileOutputStream can open the part file; if
                // that still fails, the open throws an IOException that is caught below.
                File dir = file.getParentFile();
                if (dir != null) dir.mkdirs();

                // -1 when the server sends no length.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long nextProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so the chunk read when the
                        // cancel is seen is dropped and nothing more is written.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        long now = SystemClock.elapsedRealtime();
                        // The first chunk is reported at once, later ones at most every interval.
                        if (now >= nextProgressTime) {
                            // For example, with chunks at 1000, 1200 and 1600 ms: 1000 is reported
                            // and moves the next time to 1500, 1200 is skipped, and 1600 is
                            // reported.
                            nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                            Intent progress = reply(BROADCAST_PROGRESS, request);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                            // TOTAL_BYTES is left out when the length is unknown, so its absence
                            // marks an unknown size.
                            if (totalBytes >= 0) progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    // Closed even when the loop throws, before the part file is renamed or
                    // deleted.
                    out.close();
                    in.close();
                }

                // The rename runs only for a complete body. A false result becomes an error, and
                // the part file is then deleted below.
                if (!cancelled && !partFile.renameTo(file)) {
                    errorMessage = "Unable to write " + toPath;
                }
            }
        } catch (IOException e) {
            // Any I/O failure ends up here with the exception text after the URI, including a
            // malformed URL (MalformedURLException is an IOException) or a timeout.
            errorMessage = fromUri + ": " + e;
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            if (connection != null) connection.disconnect();
        }

        // Covers a cancel or an error at any stage. After a successful rename the part file no
        // longer exists.
        if (cancelled || errorMessage != null) partFile.delete();

        if (cancelled) {
            broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
        } else if (errorMessage != null) {
            broadcastError(request, errorMessage);
        } else {
            broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, request));
        }
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent i = reply(BROADCAST_ERROR, request);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Every broadcast is built here, so receivers can match any outcome to its request by FROM_URI
     * and TO_PATH. ACCEPT_HEADER, TIMESTAMP, OVERWRITE and the MIME type list are not echoed.
     */
    private Intent reply(String action, Intent request) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        i.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        i.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return i;
    }
}
