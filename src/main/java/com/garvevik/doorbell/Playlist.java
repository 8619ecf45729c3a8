package com.garvevik.doorbell;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of sounds with a current position, the order and repeat mode that playback
 * follows, and the asset folder its local items sit in.
 */
public class Playlist {

    /** Folder of the assets that hold the sounds of the resource arrays. */
    static final String ASSET_FOLDER = "sounds";

    /**
     * FILE marks a playlist built from a FileStore; MANUAL otherwise.
     */
    public enum Source { MANUAL, FILE }

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next sound; AUTO: the current sound ended. */
    public enum Advance { MANUAL, AUTO }

    /**
     * Static, so all playlists share one shuffle sequence; prepare() replaces it.
     */
    private static Random random = new Random();

    final ArrayList<AudioItem> items = new ArrayList<>();
    String id, title, folder, ownerClass;
    Source source = Source.MANUAL;
    Order order = Order.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    // the player mode the playlist was made for, kept with it on disk
    int mode;
    // index of the current item, -1 for none
    int position = -1;
    JSONObject extras;
    // playback position in milliseconds to resume the current item at
    int savedPosition;

    Playlist() {
    }

    /** Builds the playlist that a file store loaded. */
    Playlist(FileStore store, Context context) {
        items.addAll(store.items);
        id = store.id;
        title = store.title;
        folder = store.folder;
        mode = store.mode;
        // Checked after the items are added, because an index is only valid against them. A stored
        // position past the end becomes -1.
        position = isValidIndex(store.position) ? store.position : -1;
        order = store.order;
        extras = store.extras;
        // The store keeps no repeat mode or owner class, so those stay at their defaults.
        source = Source.FILE;
    }

    /**
     * Expanding fills the playlist in the background, which may need the network (a remote or live
     * sound), so it is chosen only while a network is there; without one the playlist is built at
     * once from the resources.
     */
    static boolean isExpandable(Context context) {
        return NetworkChecker.isAvailable(context);
    }

    /** Gets the shared state ready for comparing and moving through playlists: a new shuffle seed. */
    static void prepare() {
        random = new Random();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    int getCurrentIndex() {
        return position;
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index clears the position to -1, including every index on an empty
        // list.
        position = isValidIndex(index) ? index : -1;
    }

    /** Two playlists are the same when they have the same id, whatever their items. */
    boolean isSameAs(Playlist other) {
        // A playlist without an id matches none, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Only the current item can be paused, stopped or cleared. */
    boolean isControllable(int index) {
        // -1 never matches, since it is not a valid index.
        return isValidIndex(index) && index == position;
    }

    /** Moves to the previous item, from the first to the last. */
    boolean playPrevious() {
        if (items.isEmpty())
            return false;
        // From -1 or 0 it goes to the last item: with 3 items, 0 becomes 2.
        position = position > 0 ? position - 1 : items.size() - 1;
        return true;
    }

    /**
     * Moves to the item to play next. When a sound ends (AUTO), ONE_TRACK keeps it, ALL_TRACKS
     * goes on and wraps from the last to the first, and OFF stops (false, position kept). A
     * MANUAL advance always goes on, wrapping. SHUFFLE picks another item at random.
     */
    boolean advance(Advance advance) {
        int size = items.size();
        if (size == 0)
            return false;
        // AUTO without ALL_TRACKS never moves. ONE_TRACK returns true when there is a current item
        // to replay, and OFF returns false.
        if (advance == Advance.AUTO && repeatMode != RepeatMode.ALL_TRACKS)
            return repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position);
        // From -1 the first item comes next.
        int next = position + 1;
        // With one item, shuffling could never draw a different index, so it needs more than one
        // item. A single item wraps as in SEQUENTIAL.
        if (order == Order.SHUFFLE && size > 1) {
            // From -1 the first draw is kept. Otherwise it redraws until the index differs from
            // the current one.
            do
                next = random.nextInt(size);
            while (next == position);
        } else if (next >= size) {
            // Wraps from the last item: with 3 items, 2 becomes 0.
            next = 0;
        }
        position = next;
        return true;
    }

    /** Builds a playlist from the four parallel resource arrays (files, titles, descriptions, types). */
    static class PlaylistExpander {

        enum ExpandState { STATIC, EXPANDABLE }

        final ArrayList<AudioItem> items = new ArrayList<>();
        String id, title, ownerClass;
        String folder = ASSET_FOLDER;
        ExpandState expandState = ExpandState.EXPANDABLE;
        Source source = Source.MANUAL;
        Order order = Order.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int mode, position = -1;
        JSONObject extras;

        PlaylistExpander(Context context) {
        }

        boolean isCancelled() {
            return false;
        }

        /** A missing title, description or type of an entry is empty (type: a local sound). */
        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the entry count. The cancel check before each entry stops adding midway
            // and keeps the items already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(AudioItem.Kind.fromType(at(types, i)), files[i], at(titles, i));
                item.description = at(descriptions, i);
                // Only local items get an asset location. Without a folder the location stays as
                // AudioItem set it.
                if (item.isLocal() && folder != null && !folder.isEmpty())
                    item.location = folder + "/" + files[i];
                items.add(item);
            }
        }

        private static String at(String[] array, int index) {
            // A missing array or a short one reads as empty, never null.
            return array != null && index < array.length ? array[index] : "";
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.items.addAll(items);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.mode = mode;
            // Set after the items are copied, so the index is checked against them.
            playlist.setCurrentIndex(position);
            playlist.extras = extras;
            return playlist;
        }
    }

    /** Expands a playlist in the playlist manager's background thread; it can be cancelled. */
    static class Expander extends PlaylistExpander {

        enum State { IDLE, RUNNING, CANCELLED, DONE }

        volatile State state = State.IDLE;

        Expander(String id, String title) {
            super(null);
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        @Override
        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Checked first, so a cancel made before the start stays CANCELLED.
            if (!isCancelled())
                state = State.RUNNING;
            addTracks(files, titles, descriptions, types);
            // After a cancel midway the state stays CANCELLED and the items are partial.
            if (!isCancelled())
                state = State.DONE;
            return this;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files: its items, id, title,
     * folder, mode, position, order, extras and the time it was saved.
     */
    static class FileStore {

        enum State { IDLE, RUNNING, CANCELLED, DONE, FAILED }

        volatile State state = State.IDLE;
        // when the playlist was saved, in milliseconds since the epoch
        long timestamp;
        final ArrayList<AudioItem> items = new ArrayList<>();
        String id, title, folder;
        int mode, position = -1;
        Order order = Order.SEQUENTIAL;
        JSONObject extras;

        FileStore() {
        }

        FileStore(Playlist playlist) {
            items.addAll(playlist.items);
            id = playlist.id;
            title = playlist.title;
            folder = playlist.folder;
            mode = playlist.mode;
            position = playlist.position;
            order = playlist.order;
            extras = playlist.extras;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * leaves the store FAILED.
         */
        void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read of up to 8 KB.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
            }
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // "saved" and "items" are required: a missing one throws JSONException and leaves
                // the store FAILED. The other keys fall back to defaults.
                timestamp = json.getLong("saved");
                id = json.optString("id", null);
                title = json.optString("title", null);
                folder = json.optString("folder", null);
                mode = json.optInt("mode");
                position = json.optInt("position", -1);
                // An order name that matches no constant throws IllegalArgumentException, caught
                // below as FAILED. The same holds for an item's kind.
                order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
                extras = json.optJSONObject("extras");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Kind.valueOf(o.getString("kind")),
                            o.getString("path"), o.optString("title", null));
                    // A missing name or location keeps what the AudioItem constructor set.
                    item.name = o.optString("name", item.name);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.description = o.optString("description", null);
                    item.location = o.optString("location", item.location);
                    items.add(item);
                }
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        void write(DataOutputStream out) throws IOException {
            try {
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (AudioItem item : items)
                    array.put(new JSONObject().put("kind", item.kind.name()).put("path", item.path)
                            .put("title", item.title).put("name", item.name).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("location", item.location));
                // org.json drops a key whose value is null. Null fields are therefore absent from
                // the file and read back as null through the defaults of load.
                JSONObject json = new JSONObject().put("saved", timestamp).put("id", id)
                        .put("title", title).put("folder", folder).put("mode", mode)
                        .put("position", position).put("order", order.name()).put("extras", extras)
                        .put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException.
                throw new IOException(e);
            }
        }
    }
}
