/*
 * Runs each download request on the service's single worker thread in arrival order, while cancel
 * requests are caught in onStartCommand on the main thread, so they can stop a download that is
 * already running. The two sides share cancelTimes: onStartCommand records each uri's latest
 * cancel time, and onHandleIntent compares that time with the request's own TIMESTAMP before
 * connecting and after every chunk it reads. Data goes to the .part file and is renamed to its
 * target only once complete. Each outcome (CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or ERROR)
 * is broadcast with the request's uri, path and cache file name.
 */
package com.aldetro.mohamedramadan;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after another, through TO_PATH + ".part", and
 * reports each step in local broadcasts that AudioCacheService follows. A CANCEL request stops
 * the running or queued downloads of its uri that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL = 500;

    /** When each uri was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here because onHandleIntent would only see it after the running
        // download finished; the intent is still queued and is then ignored there.
        if (intent != null && "com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any intent with an action, such as a cancel, was already handled in onStartCommand, so
        // only intents without an action are downloads.
        if (request == null || request.getAction() != null) {
            return;
        }
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        final String path = request.getStringExtra(EXTRA + "TO_PATH");
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request)) {
                send(request, "CANCELLED");
                return;
            }
            URL url = new URL(uri);
            connection = open(url, request);
            // HttpURLConnection follows no redirect between http and https by itself.
            for (int i = 0; i < 5 && connection.getResponseCode() / 100 == 3 && connection.getHeaderField("Location") != null; i++) {
                // A relative Location is resolved against the URL of the hop that returned it, and
                // at most five hops are followed.
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                connection = open(url, request);
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, in lower case: "Text/HTML; charset=utf-8" is
            // checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Not audio (" + type + "): " + uri);
            }
            send(request, "DOWNLOADING");
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress; after that, reports come
            // at most every PROGRESS_INTERVAL.
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        out.close();
                        part.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = System.currentTimeMillis();
                        send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The target path receives only the finished file, and a failed rename is reported as
            // an error.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            // Carries every extra of the request, with TO_PATH set last.
            send(result(request, "DOWNLOADED").putExtras(request).putExtra(EXTRA + "TO_PATH", path));
        } catch (IOException e) {
            // Any I/O failure, including a malformed uri or an HTTP error, discards the partial
            // file.
            part.delete();
            send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URL url, Intent request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        return connection;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request is cancelled by any cancel stamped at or after its own time: a request made at
        // 1000 and cancelled at 1500 stops, while a new request at 2000 runs. A missing TIMESTAMP
        // counts as 0.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /** A broadcast naming the uri, the target path and the cache file of request. */
    private static Intent result(Intent request, String name) {
        return new Intent(BROADCAST + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent request, String name) {
        send(result(request, name));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
