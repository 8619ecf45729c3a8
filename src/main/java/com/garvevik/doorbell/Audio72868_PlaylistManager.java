/*
 * Runs playlist jobs on a background worker, one intent at a time: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a private file. Results go out as local broadcasts, and the latest playlist is kept
 * in a static field that getPlaylist and setPlaylist share across instances. Each step records its
 * PlaylistState both in a field and in private shared preferences, so the static status queries
 * answer from preferences even when no instance is running. A CANCEL intent is caught in
 * onStartCommand and marks the running file store and expander as cancelled, which onHandleIntent
 * checks after loading or expanding.
 */
package com.garvevik.doorbell;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72868_PlaylistManager extends IntentService {

    /**
     * Static and volatile so a playlist built on the worker thread is visible to getPlaylist
     * callers on other threads and outlives this service instance.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Mirror of the last state written by setStatus; sendError and the not-loaded broadcast take
     * their STATUS extra from here.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    /**
     * Store of the current load or save job, replaced at the start of each; volatile so the CANCEL
     * path on the main thread can mark it.
     */
    private volatile Playlist.FileStore fileStore;

    private volatile Playlist.Expander expander;

    /**
     * Set only by a CANCEL intent; LOAD and EXPAND both check it before reporting success.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio72868_PlaylistManager() {
        super("Audio72868_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garvevik.doorbell.Audio72868.PlaylistManager.action.LOAD", null, context,
                Audio72868_PlaylistManager.class);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check. An intent without this extra gets one day
        // in onHandleIntent instead.
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status saved by setStatus rather than an instance field, so any component can call
     * it; missing preferences or a missing key give UNKNOWN.
     */
    static PlaylistState getStatus(ContextWrapper wrapper) {
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.garvevik.doorbell.Audio72868.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistState.valueOf(sharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name())) : PlaylistState.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.garvevik.doorbell.Audio72868.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistState.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an EXPAND job can also save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistState playlistState = getStatus(wrapper);
        return playlistState == PlaylistState.LOADING || playlistState == PlaylistState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistState playlistState = getStatus(wrapper);
        return playlistState == PlaylistState.SAVING || playlistState == PlaylistState.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created once here so every broadcast from the worker goes through the same app-local
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left to finish; otherwise a store that is still
        // idle or running is cancelled, and DONE, FAILED or already cancelled stores are left as
        // they are.
        if (this.status != PlaylistState.SAVING && this.fileStore != null
                && (this.fileStore.state == Playlist.FileStore.State.IDLE
                || this.fileStore.state == Playlist.FileStore.State.RUNNING)) {
            this.fileStore.state = Playlist.FileStore.State.CANCELLED;
        }
        // Only an expander that is still idle or running is cancelled; a finished one is left
        // unchanged.
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.IDLE
                || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, unlike onHandleIntent, so CANCEL takes effect
        // while a job is still running on the worker instead of waiting in the queue behind it.
        if (intent != null
                && "com.garvevik.doorbell.Audio72868.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvevik.doorbell.Audio72868.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistState.LOADING);
                String filename = intent.getStringExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME");
                // Without the extra the default is one day, so an intent not built by
                // createLoadIntent rejects files older than that.
                long maxAgeMillis = intent.getLongExtra("com.garvevik.doorbell.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING; a null name is then
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load, through all three signals, because
                // CANCEL can arrive on the main thread at any point during it.
                if (!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before the broadcast so receivers that call
                        // getPlaylist get the new one.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // Reached when loadPlaylist returned null without cancellation; the STATUS
                    // extra then tells STALE, NOT_FOUND and ERROR_LOADING apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    // The cancel case reports through the ERROR broadcast, with CANCELLED_LOADING
                    // as its status.
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    sendError(filename, null);
                }
            } else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                // EXPAND works on whatever playlist a previous LOAD or setPlaylist left in the
                // static field; with none it fails with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The caller must pass all four array resource ids; an absent extra gives 0.
                    int filesResId = intent.getIntExtra("com.garvevik.doorbell.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvevik.doorbell.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvevik.doorbell.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvevik.doorbell.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME");
                    Playlist expanded = null;
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Expander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander newExpander = this.expander;
                                // Mode, position, order and extras of the source playlist are
                                // copied onto the expander before expand and build run.
                                newExpander.mode = playlist.mode;
                                newExpander.position = playlist.position;
                                newExpander.order = playlist.order;
                                newExpander.extras = playlist.extras;
                                expanded = newExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The field is read again because CANCEL may have cancelled this expander from
                    // the main thread during expand.
                    Playlist.Expander activeExpander = this.expander;
                    if (activeExpander == null || !activeExpander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistState.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, as in LOAD, so receivers reading
                            // getPlaylist see the expanded playlist.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            // Saving is optional and runs in the same job after the broadcast,
                            // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (!"".equals(filename) && intent.getBooleanExtra("com.garvevik.doorbell.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            // expanded stays null when getResources returned null, which gives
                            // ERROR_EXPANDING.
                            setStatus(PlaylistState.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistState.SAVING);
                // SAVE always writes the static current playlist; a null playlist or filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns the loaded playlist, or null if loading was cancelled, failed, found the file stale,
     * or threw. Each case sets its own status except cancellation, which leaves LOADING in place;
     * a store left FAILED gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new store per load replaces the field, so a CANCEL from now on reaches this load
        // rather than an earlier job.
        this.fileStore = new Playlist.FileStore();
        Playlist.FileStore store = this.fileStore;
        Playlist playlist = null;
        if (store != null) {
            PlaylistState failure;
            try {
                // The clock is read before load, so time spent reading does not count toward the
                // age. With the one-day default of 86,400,000 ms, a file stamped two days earlier
                // has an age of 172,800,000 and is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                if (!this.fileStore.isCancelled() && this.fileStore.state != Playlist.FileStore.State.FAILED) {
                    long age = currentTimeMillis - this.fileStore.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistState.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.fileStore, this);
                    setStatus(PlaylistState.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.fileStore.state == Playlist.FileStore.State.FAILED)
                    setStatus(PlaylistState.ERROR_LOADING);
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistState.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistState.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null)) {
            if (!"".equals(filename)) {
                setStatus(PlaylistState.SAVING);
                // Each save gets a new store built from the playlist, replacing any store left by
                // an earlier load.
                this.fileStore = new Playlist.FileStore(playlist);
                if (this.fileStore == null) {
                    return;
                }
                try {
                    Playlist.FileStore store = this.fileStore;
                    // RUNNING marks a write in progress; with the status at SAVING, onDestroy
                    // leaves it alone.
                    store.state = Playlist.FileStore.State.RUNNING;
                    DataOutputStream dataOutputStream = null;
                    try {
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        store.write(dataOutputStream);
                        // DONE is set only after write returns; on an IOException the store is
                        // marked FAILED and the exception is rethrown so the outer catch reports
                        // ERROR_SAVING.
                        store.state = Playlist.FileStore.State.DONE;
                    } catch (IOException e) {
                        store.state = Playlist.FileStore.State.FAILED;
                        throw e;
                    } finally {
                        if (dataOutputStream != null) {
                            // Flush and close run even after a write error, and close also after
                            // a failed flush. An exception thrown here also reaches the outer catch.
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        }
                    }
                    // SAVED and the PLAYLIST_SAVED broadcast follow only once the stream has been
                    // flushed and closed without error.
                    setStatus(PlaylistState.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during open,
        // write, flush or close.
        setStatus(PlaylistState.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The status lives in the field for broadcasts and in preferences for the static queries;
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistState playlistState) {
        this.status = playlistState;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvevik.doorbell.Audio72868.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistState.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
