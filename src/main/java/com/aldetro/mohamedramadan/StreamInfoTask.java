package com.aldetro.mohamedramadan;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast statistics of a live stream from the 7.html page of its server. On failure
 * the listener hears onError(url, code) first: -3 when the server has no such page, -1 when the
 * page is not the 7 comma-separated fields, -2 on an I/O error or timeout. It always hears
 * onLoaded last, with {@link TrackMetadata#empty()} when nothing was read.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    interface LoadListener {
        void onLoaded(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 5000;

    private final LoadListener listener;
    private String url;
    private int error;

    StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast v1 servers give the page to browsers only; other agents get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    body.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            TrackMetadata metadata = parse(body.toString());
            if (metadata == null) {
                error = -1;
            }
            return metadata;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** current listeners, status, peak, max, unique, bitrate, song title; null if not that. */
    private static TrackMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onLoaded(metadata != null ? metadata : TrackMetadata.empty());
    }
}
