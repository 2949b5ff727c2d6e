/*
 * Streams each HTTP resource to a file on the IntentService worker and reports every stage by
 * local broadcast. Two shared sets link the main thread, where every start arrives, and the
 * worker. A start marks its uri requested, a cancel marks a requested uri cancelled, and the
 * download loop polls the cancelled set between reads. Both marks are cleared when handling of the
 * request ends.
 */
package com.Velmevo.djlosdol.dennycaknan;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on the worker thread, and answers with
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * CANCEL is acted on in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.musicapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.musicapp.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.musicapp.extra.FROM_URI";

    /**
     * Uris with a download request not yet finished, and those of them that are to be cancelled.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    /**
     * Concurrent sets, since onStartCommand changes them on the main thread while download reads
     * them on the worker; a uri is held once, so two queued requests for it share one entry.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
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
        String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (uri != null) {
            // A cancel for a uri with no pending request is ignored, so it cannot cancel a later
            // request.
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                requested.add(uri);
            } else if (requested.contains(uri)) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        // Cancel intents are queued like any start and end here, because their work was already
        // done in onStartCommand.
        if (uri == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        try {
            download(intent, uri, new File(intent.getStringExtra("com.example.musicapp.extra.TO_PATH")));
        } finally {
            // Cleared even on failure, so a stale cancel never hits the next request for the same
            // uri.
            requested.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent request, String uri, File file) {
        // A request cancelled while still queued ends without connecting.
        if (cancelled.contains(uri)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.musicapp.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off: "audio/mpeg; charset=x" is compared as "audio/mpeg".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + uri);
            }
            // This is -1 when the server sends no length, and it is then passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel discards at most one
                    // buffer; the partial file is then deleted below.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    current += count;
                    // A new intent per chunk carries the request's extras plus the running and
                    // total byte counts, for example 16384 of 50000 after two full reads.
                    Intent progress = new Intent().putExtras(request);
                    progress.putExtra("com.example.musicapp.extra.PROGRESS_BYTES", current);
                    progress.putExtra("com.example.musicapp.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress);
                }
            }
            if (cancelled.contains(uri)) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            // Any partial file is removed; delete just returns false when nothing was created.
            file.delete();
            Intent error = new Intent().putExtras(request);
            error.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * CATEGORY_DEFAULT is added, so receivers' filters must include it to match.
     */
    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }
}
