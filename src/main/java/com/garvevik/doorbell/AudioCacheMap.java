package com.garvevik.doorbell;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by the URL of each sound: where its download is
 * stored, whether that file is kept, and its state. Safe to use from several threads.
 * On disk: an int version (1), an int count, then per entry the key, path (UTF), keep flag
 * (boolean), state name (UTF) and progress (int).
 */
public class AudioCacheMap {

    /** Told when the map deleted a downloaded file, with whether that worked. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /** A map with no entries, standing in until a real one is made. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache file that the soundboard shares with the player and the ringtone setter. */
    static final String SHARED_FILENAME = "audio_cache.dat";

    /**
     * read rejects any file with a different version.
     */
    private static final int VERSION = 1;

    /**
     * Listeners are volatile and read once into a local before a call, so a listener set to null
     * on another thread cannot be lost between the check and the call.
     */
    volatile AudioCacheApi.StatusCallback statusListener;
    volatile FileDeleteListener deleteListener;
    /**
     * A ConcurrentHashMap cannot hold null keys, which is why every setter ignores a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The downloaded file of the sound at key in the shared cache, or null when there is none. */
    static String getCachedFile(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_FILENAME);
        // "" when no shared map is registered or the download is not kept; the file must also
        // still exist on disk, else the result is null.
        String path = map != null && map.isCached(key) ? map.getPath(key) : "";
        return !path.isEmpty() && new File(path).exists() ? path : null;
    }

    private CacheItem entry(String key) {
        // Only writes create entries; reads through getItem never add one.
        return items.computeIfAbsent(key, CacheItem::new);
    }

    boolean containsEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry, or the empty item when there is none. */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    boolean isCached(String key) {
        return getItem(key).keep;
    }

    /** Path of the downloaded file, "" when there is none. */
    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        if (key != null)
            entry(key).path = path != null ? path : "";
    }

    void setCached(String key, boolean keep) {
        if (key != null)
            entry(key).keep = keep;
    }

    void setProgress(String key, int progress) {
        if (key != null)
            entry(key).progress = progress;
    }

    /** A change of state is told to the status listener. */
    void setStatus(String key, CacheItem.CacheState state) {
        if (key == null)
            return;
        CacheItem item = entry(key);
        // Setting the same state again notifies nobody.
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.StatusCallback listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    }

    /** The folder of downloaded sounds, in the app's folder on external storage. */
    String getDirectory() {
        // For example "<external storage>/Android/data/com.garvevik.doorbell/cache/audio".
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A file path in the folder for the sound at key: the key's hash and its last part, for
     * example ".../audio/5d41402a_bell.wav" for "http://host/sounds/bell.wav".
     */
    String createPath(String key) {
        String name = AudioItem.normalizePath(key);
        // Characters other than letters, digits, ".", "_" and "-" become "_": "my bell.wav" gives
        // "my_bell.wav".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x pads the hash to 8 hex digits; a negative hash prints as its unsigned form, so -1
        // gives "ffffffff". Two URLs ending in the same name differ by this prefix.
        return new File(getDirectory(), String.format(Locale.US, "%08x_%s", key.hashCode(), name)).getPath();
    }

    /**
     * Adds the other map's entries. Where both have an entry, a kept download wins; when both kept
     * one in different files, this map's stays and the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem theirs = e.getValue();
            // Adds their entry when this map has none; mine is then null.
            CacheItem mine = items.putIfAbsent(e.getKey(), theirs);
            // Their entry is ignored when it is already this one or does not keep a download.
            if (mine == null || mine == theirs || !theirs.keep)
                continue;
            if (!mine.keep) {
                // Their kept download replaces this map's unkept entry, and no file is deleted.
                items.put(e.getKey(), theirs);
            } else if (!mine.path.equals(theirs.path) && !theirs.path.isEmpty()) {
                // The result of the delete is reported, not thrown. Nothing is deleted when both
                // entries share the path or theirs is "".
                boolean result = new File(theirs.path).delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(e.getKey(), theirs.path, result);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        // A snapshot, so the count written matches the entries written while other threads change
        // the map.
        Map<String, CacheItem> snapshot = new java.util.HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.keep);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries written by write; throws IOException for data of another form. */
    void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION)
            throw new IOException("Unknown audio cache version");
        try {
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.keep = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown state name, which is
                // turned into IOException below.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // An entry already in the map under the same key is replaced.
                items.put(item.filename, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
