package com.rennonor.laguindia.offlinelengkap;

import android.content.Context;

import com.rennonor.laguindia.offlinelengkap.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached downloads by key (the address they come from), least recently used first. Past its
 * capacity the least recently used item is dropped and its file deleted. The services read and
 * write it as a JSON file in the app's files folder; its methods may be called from their worker
 * threads.
 */
final class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    volatile DeleteCallback deleteCallback;
    volatile StatusCallback statusCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The app's cache folder, where downloads are written.
     */
    String getDirectory() {
        return AndromoApplication.getAppContext().getCacheDir().getAbsolutePath();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Downloaded, with a file.
     */
    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * A new file name, unique in the cache folder, for the download of key.
     */
    String createFileName(String key) {
        return "audio-" + UUID.randomUUID();
    }

    synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * The other map's items join this one; where both hold a key, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
        trim();
    }

    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used items past the capacity; each one's file is deleted off the
     * main thread and the result reported to deleteCallback.
     */
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            final String key = eldest.getKey();
            final String fileName = eldest.getValue().fileName;
            iterator.remove();
            if (fileName.length() > 0 && new File(getDirectory(), fileName).exists()) {
                final String path = new File(getDirectory(), fileName).getAbsolutePath();
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Reads the named file of the app's files folder; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.downloaded = entry.getBoolean("downloaded");
                map.items.put(entry.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Unreadable audio cache file " + fileName, ex);
        }
    }

    /**
     * Writes the map to the named file of the app's files folder, least recently used first.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("downloaded", item.downloaded));
            }
            String text = new JSONObject().put("capacity", capacity).put("items", array).toString();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }
}
