/*
 * Drives AudioCacheService and the Audio72868 activity under Robolectric through a Host, while a
 * LoopbackServer serves a 70000-byte sound and a small HTML page. A local-broadcast receiver
 * records each cache broadcast into got, except progress broadcasts, on which it snapshots the
 * download notification instead. Tests wait for a broadcast kind with await, which settles the
 * host until one arrives. Cache files are written and read directly through AudioCacheSaver and
 * AudioCacheLoader to check what the service saves and loads. Tests that need the activity call
 * start first.
 */
package com.garvevik.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.garvevik.doorbell.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * A broadcast's action is BROADCAST plus its kind, such as BROADCAST + "SAVED"; each extra
     * name is EXTRA plus its key.
     */
    static final String BROADCAST = "com.garvevik.doorbell.AudioCache.broadcast.", EXTRA = "com.garvevik.doorbell.extra.";
    /**
     * Seeding the Random with 7 makes every run serve the same bytes, which downloaded files are
     * compared against byte for byte.
     */
    static final byte[] BELL = new byte[70000];
    static {
        new Random(7).nextBytes(BELL);
    }

    final Host host = new Host();
    final AudioCacheService svc = host.service(AudioCacheService.class);
    /**
     * Non-progress cache broadcasts, oldest first; tests clear it before waiting for a kind that
     * an earlier step may already have sent.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * The download notification as it stood at the latest progress broadcast, so a test can check
     * the last progress it showed.
     */
    Notification shown;
    LoopbackServer server;
    ActivityController<Audio72868> ctl;
    Audio72868 act;
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PROGRESS"))
                shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            else
                got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The page at /p.html is nine zero bytes served as text/html, one of the two answers the
        // download test treats as bad.
        server = new LoopbackServer().serve("/a.wav", "audio/wav", BELL).serve("/p.html", "text/html", new byte[9]);
        IntentFilter filter = new IntentFilter("com.garvevik.doorbell.FileDownloader.broadcast.PROGRESS");
        for (String kind : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED".split(" "))
            filter.addAction(BROADCAST + kind);
        // A filter rejects an intent that carries any category it does not list, so adding this
        // lets broadcasts in the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        if (ctl != null)
            ctl.pause().stop().destroy();
        host.destroy();
        server.close();
    }

    /**
     * Searches from the newest end, so when a kind repeats the latest broadcast wins; null when
     * none has come.
     */
    Intent last(String kind) {
        for (int i = got.size(); i-- > 0; )
            if (got.get(i).getAction().equals(BROADCAST + kind))
                return got.get(i);
        return null;
    }

    Intent await(String kind) {
        // Fails with the kind as the message if ten seconds of settling bring no such broadcast.
        assertTrue(kind, host.until(() -> last(kind) != null));
        return last(kind);
    }

    void send(String action, String extra, String value) {
        // The action gets the AudioCache action prefix and the extra the EXTRA prefix; settle then
        // hands the intent to the service.
        host.app.startService(new Intent("com.garvevik.doorbell.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.settle();
    }

    @Test
    public void downloadsIntoTheCacheUnderAProgressNotification() throws Exception {
        String url = server.url("/a.wav");
        send("DOWNLOAD", "FROM_URI", url);
        Intent done = await("DOWNLOADED");
        assertEquals(BROADCAST + "DOWNLOADING", got.get(0).getAction());
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(svc.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(BELL, Files.readAllBytes(file.toPath()));
        assertTrue(svc.isCached(url));
        // Progress and its maximum both equal 70000 in the last snapshot, so the notification
        // reached the full length.
        assertEquals(BELL.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(BELL.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void downloadsOnlyWhatIsMissingAndFailsOnBadAnswers() throws Exception {
        String url = server.url("/a.wav");
        svc.downloadSimple(url);
        await("DOWNLOADED");
        // A second request for a cached URL still returns true, answered by ALREADY_IN_CACHE
        // rather than a new download.
        assertTrue(svc.downloadSimple(url));
        File file = new File(await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        // With the file gone, the entry alone does not count as cached: the next request downloads
        // again and the file comes back.
        file.delete();
        got.clear();
        svc.downloadSimple(url);
        await("DOWNLOADED");
        assertTrue(file.exists());
        // An HTML answer and an unserved path must each end in ERROR and leave no file at the
        // cache path.
        for (String bad : new String[] { server.url("/p.html"), server.url("/none.wav") }) {
            got.clear();
            svc.downloadSimple(bad);
            await("ERROR");
            assertEquals(CacheState.ERROR, svc.getItem(bad).state);
            assertFalse(new File(svc.getPath(bad)).exists());
        }
        // With no active network, downloadSimple returns false and starts no service at all.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.downloadSimple(server.url("/b.wav")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void deletesADownload() throws Exception {
        String url = server.url("/a.wav");
        svc.downloadSimple(url);
        File file = new File(await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        send("DELETE", "FROM_URI", url);
        assertEquals(url, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(svc.isCached(url));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        // c.dat does not exist yet, so switching to it reports ERROR, yet it becomes the current
        // file that later saves go to.
        svc.switchCache("c.dat", false);
        await("ERROR");
        svc.setStatus("k", CacheState.READY);
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals("c.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.readMap(host.app, "c.dat").containsEntry("k"));
        // A map holding only j, written straight over c.dat; loading the current file must then
        // make j cached.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached("j", true);
        AudioCacheSaver.writeMap(host.app, "c.dat", map);
        send("LOAD_CACHE", "FILENAME", "");
        await("LOADED");
        assertTrue(svc.isCached("j"));
        got.clear();
        String url = server.url("/a.wav");
        // A finished download saves the cache file by itself, with no SAVE_CACHE sent.
        svc.downloadSimple(url);
        await("SAVED");
        assertTrue(AudioCacheLoader.readMap(host.app, "c.dat").isCached(url));

        svc.save("c.dat");
        // Hands the saver the intent that save recorded; the loop below waits up to ten seconds,
        // without idling the main looper, for its result to be posted.
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; )
            Thread.sleep(5); // until the saver has written and reports SAVED
        // Puts the change to m at least a millisecond after that save, before ONLY_IF_CHANGED asks
        // for another; m must then be in the file.
        Thread.sleep(2);
        svc.setStatus("m", CacheState.READY);
        host.settle();
        got.clear();
        host.app.startService(new Intent("com.garvevik.doorbell.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");
        assertTrue(AudioCacheLoader.readMap(host.app, "c.dat").containsEntry("m"));

        AudioCacheSaver.writeMap(host.app, "d.dat", map);
        svc.switchCache("d.dat", false);
        svc.switchCache("c.dat", false);
        host.settle(); // d.dat loads while c.dat is current
        // Drops the map registered for d.dat, so switching back must load the file again and
        // report LOADED for d.dat.
        AudioCacheService.registerCacheMap("d.dat", null);
        got.clear();
        svc.switchCache("d.dat", false);
        assertEquals("d.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void recordsADownloadInTheCacheFileItStartedFor() throws Exception {
        // The download starts while old.dat is current; the switch to new.dat and dropping
        // old.dat's registered map come right after it starts.
        svc.switchCache("old.dat", false);
        String url = server.url("/a.wav");
        svc.downloadSimple(url);
        svc.switchCache("new.dat", false);
        AudioCacheService.registerCacheMap("old.dat", null);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The result lands in old.dat's file under the broadcast path, and the current map has no
        // entry for the URL.
        AudioCacheMap old = AudioCacheLoader.readMap(host.app, "old.dat");
        assertTrue(old.isCached(url));
        assertEquals(path, old.getPath(url));
        assertFalse(svc.containsEntry(url));
    }

    void start() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // none left from earlier tests
        act = (ctl = Robolectric.buildActivity(Audio72868.class).setup()).get();
        // Rows may not exist right after setup, so this waits up to ten seconds for at least one.
        assertTrue(host.until(() -> recycler().getAdapter() != null && recycler().getAdapter().getCount() > 0));
    }

    RecyclerView recycler() {
        return act.findViewById(R.id.recycler);
    }

    MenuItem entry(int row, int group) {
        // Builds the row's context menu afresh and returns its first entry in the group, or null
        // when the row offers none.
        ContextMenuBuilder menu = new ContextMenuBuilder(act);
        recycler().getAdapter().getView(row, null, recycler()).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    @Test
    public void switchesToTheSharedCacheAndMergesTheActivityCacheOnce() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached("k", true);
        // A cache file under the activity's own name, holding k, must be merged into the shared
        // audio_cache.dat on start.
        AudioCacheSaver.writeMap(host.app, "Audio72868_cache.dat", map);
        start();
        assertEquals("Audio72868_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("audio_cache.dat", svc.currentFilename);
        assertTrue(svc.isCached("k"));
        // After the merge the old file is deleted and recorded as not found.
        assertTrue(host.until(() -> !host.app.getFileStreamPath("Audio72868_cache.dat").exists()));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio72868_cache.dat"));
        ctl.pause().stop().destroy();
        // Written again after that, the old file is left alone on the next start: the merge
        // happens once.
        AudioCacheSaver.writeMap(host.app, "Audio72868_cache.dat", map);
        start();
        assertTrue(host.app.getFileStreamPath("Audio72868_cache.dat").exists());
    }

    @Test
    public void syncsCacheEntriesWithFilesAndPlayer() throws Exception {
        start();
        File file = new File(svc.cacheMap.getDirectory(), "x.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BELL);
        svc.cacheMap.setPath("classic_bell.wav", file.getPath());
        svc.setStatus("classic_bell.wav", CacheState.DOWNLOADED);
        // buzzer.wav is marked downloaded with no file behind it, triple_ding.wav has only its
        // keep flag, and westminster_chime.wav claims to play while nothing does.
        svc.setStatus("buzzer.wav", CacheState.DOWNLOADED);
        svc.setKeepFlag("triple_ding.wav", true);
        svc.setStatus("westminster_chime.wav", CacheState.PLAYING);
        // Clicking row 0 plays ding_dong.wav; the refresh then brings the entries in line with the
        // files and the player.
        recycler().getAdapter().getView(0, null, recycler()).performClick();
        host.settle();
        act.onOptionsItemSelected(shadowOf(act).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(host.until(() -> svc.getItem("ding_dong.wav").state == CacheState.PLAYING));
        // Only the entry with a real file stays cached; the fileless one drops to NONE, the
        // flag-only one is not cached, and the stale PLAYING becomes STOPPED.
        assertTrue(svc.isCached("classic_bell.wav"));
        assertEquals(CacheState.NONE, svc.getItem("buzzer.wav").state);
        assertFalse(svc.isCached("triple_ding.wav"));
        assertEquals(CacheState.STOPPED, svc.getItem("westminster_chime.wav").state);
        // Row 0's local track offers neither a group 11 nor a group 12 entry.
        assertNull(entry(0, 11));
        assertNull(entry(0, 12));
    }

    /** Saves the soundboard's playlist of the given paths and types, as Launcher.serve() does. */
    void savePlaylist(String[] paths, String[] types) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.addTracks(paths, paths, paths, types);
        host.savePlaylist(expander);
    }

    @Test
    public void downloadsPlaysCancelsClearsAndDeletesFromTheTrackMenu() throws Exception {
        String url = server.url("/a.wav");
        savePlaylist(new String[] { url }, new String[] { "remote" });
        start();
        assertNull(entry(0, 13));
        assertNull(entry(0, 19));
        // The server holds its answer, so the download started by the group 12 entry is still
        // running when the group 13 entry cancels it.
        server.hold();
        act.onContextItemSelected(entry(0, 12));
        assertTrue(host.until(() -> svc.getItem(url).state == CacheState.DOWNLOADING));
        act.onContextItemSelected(entry(0, 13));
        host.settle();
        server.release();
        assertTrue(host.until(() -> svc.getItem(url).state == CacheState.CANCELLED));
        assertFalse(new File(svc.getPath(url)).exists());

        AudioService player = host.service(AudioService.class);
        // The group 11 entry plays the URL on AudioService and leaves it cached.
        act.onContextItemSelected(entry(0, 11));
        assertTrue(host.until(() -> player.isPlaying()));
        assertEquals(url, player.getCurrentItem().path);
        assertTrue(svc.isCached(url));
        // Stops that player through its own stop action; the group 11 entry must then play again.
        host.app.startService(new Intent(player.getStopAction(), null, host.app, AudioService.class));
        host.settle();
        act.onContextItemSelected(entry(0, 11));
        assertTrue(host.until(() -> player.isPlaying()));

        AudioService soundboard = host.service(SoundboardService.class);
        // The group 14 entry plays on the soundboard service; with the progress set to 40, the
        // group 18 entry stops it and puts the progress back to 0.
        act.onContextItemSelected(entry(0, 14));
        assertTrue(host.until(() -> soundboard.isPlaying()));
        svc.setProgress(url, 40);
        act.onContextItemSelected(entry(0, 18));
        assertTrue(soundboard.isIdle());
        assertEquals(0, svc.getItem(url).progress);

        // The group 19 entry deletes the download; afterwards the row no longer offers it.
        act.onContextItemSelected(entry(0, 19));
        await("DELETED");
        assertNull(entry(0, 19));
    }

    @Test
    public void playsOneSoundAtATimeAndStopsWhicheverPlayerPlaysTheList() throws Exception {
        // Row 0 is the served URL and row 1 the local ding_dong.wav.
        savePlaylist(new String[] { server.url("/a.wav"), "ding_dong.wav" }, new String[] { "remote", "local" });
        start();
        AudioService player = host.service(AudioService.class);
        AudioService soundboard = host.service(SoundboardService.class);
        act.onContextItemSelected(entry(0, 11));
        assertTrue(host.until(() -> player.isPlaying()));
        act.findViewById(R.id.stop).performClick();
        host.settle();
        assertTrue(player.isIdle());

        act.onContextItemSelected(entry(0, 11));
        assertTrue(host.until(() -> player.isPlaying()));
        // Clicking a row plays it on the soundboard and leaves the list's player idle, so one
        // sound plays at a time.
        recycler().getAdapter().getView(1, null, recycler()).performClick();
        host.settle();
        assertTrue(soundboard.isPlaying());
        assertTrue(player.isIdle());
        act.onOptionsItemSelected(shadowOf(act).getOptionsMenu().findItem(R.id.stop));
        host.settle();
        assertTrue(soundboard.isIdle());
    }
}
