package com.aldetro.mohamedramadan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import com.aldetro.mohamedramadan.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem per uri, least recently used first. Past its capacity the eldest
 * entry is dropped and its file deleted. Every method is synchronized, as the saver and updater
 * read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String uri, String filename, boolean deleted);
    }

    /** Holds nothing; its mutators do nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheInterface.StatusListener statusCallback;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(resolve(eldest.getValue().fileName));
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** Never null: an unknown uri gives CacheItem.empty(). */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setState(String uri, CacheState state) {
        CacheItem item = edit(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setFlag(String uri, boolean cached) {
        CacheItem item = edit(uri);
        item.cached = cached;
        changed(uri, item);
    }

    public synchronized void setSize(String uri, int size) {
        CacheItem item = edit(uri);
        item.size = size;
        changed(uri, item);
    }

    public synchronized void setDetail(String uri, int size, CacheState state) {
        CacheItem item = edit(uri);
        item.size = size;
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = edit(uri);
        item.fileName = path;
        changed(uri, item);
    }

    /** The entry of uri, created if missing; EMPTY hands out a throwaway one. */
    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            if (this != EMPTY) {
                items.put(uri, item);
            }
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusCallback != null && this != EMPTY) {
            statusCallback.onStatusChanged(uri, item.state);
        }
    }

    /**
     * The absolute path of the file of a known uri; anything else is taken as a stored file name,
     * relative to getDirectory() unless absolute.
     */
    public synchronized String getPath(String uriOrName) {
        CacheItem item = uriOrName != null ? items.get(uriOrName) : null;
        return resolve(item != null ? item.fileName : uriOrName);
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0 || new File(name).isAbsolute()) {
            return name != null ? name : "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The uri whose file is at path, or "". */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.length() > 0 && resolve(entry.getValue().fileName).equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** A new file path in getDirectory(), named after the last segment of uri. */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || getKey(file.getAbsolutePath()).length() > 0; i++) {
            file = new File(getDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        return file.getAbsolutePath();
    }

    /** The one folder of downloaded files, shared by every map. */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(music != null ? music : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** Adds the entries of other that this map lacks, or holds uncached. */
    public synchronized void merge(AudioCacheMap other) {
        if (this == EMPTY) {
            return;
        }
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
                if (mine == null || !mine.cached && theirs.cached) {
                    mine = edit(entry.getKey());
                    mine.state = theirs.state;
                    mine.cached = theirs.cached;
                    mine.fileName = theirs.fileName;
                    mine.size = theirs.size;
                }
            }
        }
    }

    /** Writes the entries, eldest first, replacing file whole. */
    public synchronized void writeTo(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reads a map written by writeTo. States of a past run that cannot go on are reset: a
     * download is queued again, and playback is stopped.
     */
    public static AudioCacheMap readFrom(File file, int capacity, DeleteCallback deleteCallback) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, deleteCallback);
        DataInputStream in = new DataInputStream(new AtomicFile(file).openRead());
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.edit(in.readUTF());
                item.state = CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.size = in.readInt();
                if (item.state == CacheState.DOWNLOADING) {
                    item.state = CacheState.QUEUED;
                } else if (item.state == CacheState.PLAYING || item.state == CacheState.STREAMING || item.state == CacheState.PAUSED) {
                    item.state = CacheState.STOPPED;
                }
            }
        } finally {
            in.close();
        }
        return map;
    }
}
