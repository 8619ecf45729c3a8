/*
 * AudioService plays one playlist at a time through a MediaPlayer, driven by start intents whose
 * actions end in PLAY, PAUSE, STOP, PREVIOUS or NEXT. A PLAY for a playlist the service does not
 * hold sends the playlist manager's PendingIntent, and handOver later gives the loaded playlist,
 * on the main thread, to the services that asked for it or have autoplay on. A static list of weak
 * references to the running instances lets one start stop every other active instance, and lets
 * pause and stop reach whichever instance is playing the same playlist. Each state change, track
 * change, position and error goes out as a local broadcast in the default category. The playlist's
 * savedPosition carries a resume point from saveCurrentPosition to the next onPrepared.
 */
package com.garvevik.doorbell;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sounds of a playlist with a MediaPlayer, driven by start intents, and reports its
 * state, track and position through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * isPlaying counts PREPARING and PLAYING, isPaused counts PAUSED, isIdle counts IDLE and
     * STOPPED, and isActive is isPlaying or isPaused.
     */
    private enum State { IDLE, PREPARING, PLAYING, PAUSED, STOPPED }

    // the running services, so a playlist loaded in the background can reach them
    private static final List<WeakReference<AudioService>> instances = new ArrayList<>();

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Null after releasePlayer; the player callbacks compare their MediaPlayer with this field, so
     * a released player's late callbacks are ignored.
     */
    MediaPlayer player;
    private State state = State.IDLE;
    private Playlist playlist;
    // the item the player was last given, and whether it plays from a URL
    private AudioItem track;
    private boolean streaming;
    /**
     * With autoPlay set, handOver gives this service any loaded playlist that matches its own, or
     * any playlist at all when it holds none, and starts it.
     */
    private boolean autoPlay;
    // a play request waiting for the playlist manager to load its playlist
    private String pendingPlaylistId;
    /**
     * -1 means no index was asked for, so play falls back to the current item or the first.
     */
    private int pendingIndex = -1;
    private Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;

    /**
     * Overriding the prefix renames all five actions together.
     */
    protected String getActionPrefix() {
        return "com.garvevik.doorbell.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (instances) {
            instances.add(new WeakReference<>(this));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        synchronized (instances) {
            for (int i = instances.size() - 1; i >= 0; i--) {
                AudioService service = instances.get(i).get();
                if (service == null || service == this)
                    instances.remove(i);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A restart with a null intent, or an intent without an action, starts nothing.
        if (action == null)
            return START_NOT_STICKY;
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra("com.garvevik.doorbell.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.garvevik.doorbell.extra.PLAYLIST_ID");
            PendingIntent loadIntent =
                    intent.getParcelableExtra("com.garvevik.doorbell.extra.PLAYLIST_LOAD_INTENT");
            // A load is asked for only when the id differs from the held playlist and a load
            // intent came with it; otherwise the index is played in the playlist already held,
            // whatever the id says.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))
                    && loadIntent != null) {
                // the playlist manager loads the saved playlist and hands it over in onPlaylistLoaded
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    pendingIndex = -1;
                    sendError("Unable to load the playlist");
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // Pause and stop go to the instance that is playing this playlist, which may be
            // another service.
            playerOfThisPlaylist().pause();
        } else if (action.equals(getStopAction())) {
            playerOfThisPlaylist().stop();
        } else if (action.equals(getPreviousAction())) {
            // playPrevious and advance move the playlist's current index, and play follows only
            // when they report a move.
            if (playlist != null && playlist.playPrevious())
                play(playlist.getCurrentIndex());
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void pause() {
        if (state == State.PLAYING && player != null) {
            player.pause();
            setState(State.PAUSED);
            sendPosition(player.getCurrentPosition());
        }
    }

    /** The running service that plays or has paused this one's playlist; this one when none does. */
    private AudioService playerOfThisPlaylist() {
        AudioService service = getPlayerOf(playlist);
        return service != null ? service : this;
    }

    /**
     * Plays the item at index; an invalid index means the current one, else the first. The paused
     * track itself is resumed rather than started again.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // For example, index -1 with a valid current index 3 plays item 3; with no valid current
        // index it plays item 0.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // one sound at a time: a sound that another player plays or has paused ends
        synchronized (instances) {
            // Only other instances that are playing or paused are stopped; this one's player is
            // replaced below.
            for (WeakReference<AudioService> ref : instances) {
                AudioService service = ref.get();
                if (service != null && service != this && service.isActive())
                    service.stop();
            }
        }
        // A resume needs a paused, unreleased player and the same index and track; otherwise a new
        // player is built and the track starts again.
        if (state == State.PAUSED && player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(track, item)) {
            player.start();
            setState(State.PLAYING);
            sendPosition(player.getCurrentPosition());
            return;
        }
        // a saved position belongs to the track that was playing when it was saved
        if (track != null && !AudioItem.isSameTrack(track, item))
            playlist.savedPosition = 0;
        // The old player is released first so its callbacks no longer match the player field.
        releasePlayer();
        // The current index is set before preparing, so that onCompletion advances from this item.
        playlist.setCurrentIndex(index);
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                String folder = playlist.folder;
                // For example, folder "sounds" and path "bell.wav" open the asset
                // "sounds/bell.wav"; an empty folder opens the path as it is.
                String fullPath = folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path;
                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
                streaming = false;
            } else {
                // A REMOTE item plays its downloaded file when the shared audio cache has one; a
                // LIVE item always plays from its URL.
                String file = item.kind == AudioItem.Kind.REMOTE ? AudioCacheMap.getCachedFile(item.path) : null;
                streaming = file == null;
                player.setDataSource(streaming ? item.path : file);
            }
        } catch (IOException e) {
            // stop broadcasts STOPPED and position 0 before the error.
            stop();
            sendError("Unable to play " + item.name);
            return;
        }
        // Receivers hear PREPARING and TRACK_CHANGED before preparation starts; onPrepared later
        // starts playback.
        setState(State.PREPARING);
        send(new Intent("com.garvevik.doorbell.broadcast.TRACK_CHANGED")
                .putExtra("com.garvevik.doorbell.extra.TRACK_INDEX", index));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player)
            return;
        // The saved position is used once and cleared, so the next track starts from zero.
        if (playlist != null && playlist.savedPosition > 0) {
            player.seekTo(playlist.savedPosition);
            playlist.savedPosition = 0;
        }
        player.start();
        setState(State.PLAYING);
        send(new Intent("com.garvevik.doorbell.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.garvevik.doorbell.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        sendPosition(player.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // a repeated track starts from the beginning
        if (playlist != null)
            playlist.savedPosition = 0;
        // The AUTO advance lets the playlist decide whether another item follows; when it does
        // not, playback stops.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTO))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        sendError("Playback error (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
        sendPosition(0);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State next) {
        // An unchanged state sends no broadcast, so repeated stops announce STOPPED once, though
        // each still sends position 0.
        if (state == next)
            return;
        state = next;
        send(new Intent("com.garvevik.doorbell.broadcast.STATE_CHANGED")
                .putExtra("com.garvevik.doorbell.extra.STATE", state.name())
                .putExtra("com.garvevik.doorbell.extra.PLAYER_TYPE", playerType));
    }

    private void sendPosition(int position) {
        send(new Intent("com.garvevik.doorbell.broadcast.POSITION_CHANGED")
                .putExtra("com.garvevik.doorbell.extra.SEEK_POSITION", position));
    }

    private void sendError(String message) {
        send(new Intent("com.garvevik.doorbell.broadcast.ERROR")
                .putExtra("com.garvevik.doorbell.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isPlaying() {
        return state == State.PREPARING || state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isIdle() {
        return state == State.IDLE || state == State.STOPPED;
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        // Only true while something plays or is paused, even if the last track came from a URL.
        return isActive() && streaming;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (!isActive() || item == null)
            return getString(R.string.no_track);
        return item.title == null || item.title.isEmpty() ? item.name : item.title;
    }

    /** The playback position in milliseconds, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // Returns -1 when inactive, unlike saveCurrentPosition, which stores 0 then.
        return isActive() && player != null ? player.getCurrentPosition() : -1;
    }

    /** Keeps the position in the playlist, so playback can resume there. */
    public int saveCurrentPosition() {
        int position = isActive() && player != null ? player.getCurrentPosition() : 0;
        if (playlist != null)
            playlist.savedPosition = position;
        return position;
    }

    public void clearPlayback() {
        // If this instance is the one playing, it goes to STOPPED and then to IDLE, and both
        // changes are broadcast.
        playerOfThisPlaylist().stop();
        if (playlist != null)
            playlist.savedPosition = 0;
        setState(State.IDLE);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
        // Kept even without a playlist, so the mode can be read back through getDefaultRepeatMode.
        defaultRepeatMode = mode;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return defaultRepeatMode;
    }

    public Playlist.Order getDefaultOrder() {
        return Playlist.Order.SEQUENTIAL;
    }

    /** The running service that plays or has paused the given playlist, or null. */
    static AudioService getPlayerOf(Playlist playlist) {
        if (playlist == null)
            return null;
        synchronized (instances) {
            for (WeakReference<AudioService> ref : instances) {
                AudioService service = ref.get();
                // The first active instance whose playlist isSameAs the given one wins.
                if (service != null && playlist.isSameAs(service.playlist) && service.isActive())
                    return service;
            }
        }
        return null;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's worker thread; the services take the playlist on the main
     * thread.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null)
            return;
        // Posted, so the services take the playlist after handOver has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The live services are copied under the lock, and play, which takes the same
                // lock, runs for each of them after it is released.
                List<AudioService> services = new ArrayList<>();
                synchronized (instances) {
                    for (WeakReference<AudioService> ref : instances) {
                        AudioService service = ref.get();
                        if (service != null)
                            services.add(service);
                    }
                }
                for (AudioService service : services) {
                    // A service takes the playlist either because it asked for this id or because
                    // autoPlay is on and the playlist matches its own or it has none.
                    boolean requested = playlist.id != null && playlist.id.equals(service.pendingPlaylistId);
                    boolean auto = service.autoPlay
                            && (service.playlist == null || playlist.isSameAs(service.playlist));
                    // an expand hands over the playlist from before expansion, which may be empty
                    if (!(requested || auto) || playlist.size() == 0)
                        continue;
                    // An autoplay handover passes -1, so play resumes at the playlist's current
                    // index or at item 0.
                    int index = requested ? service.pendingIndex : -1;
                    if (requested) {
                        // The request is cleared so that a later handover of the same id does not
                        // restart the track.
                        service.pendingPlaylistId = null;
                        service.pendingIndex = -1;
                    }
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }
}
