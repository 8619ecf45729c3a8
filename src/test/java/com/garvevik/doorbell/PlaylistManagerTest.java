/*
 * Checks Audio72868_PlaylistManager, a started service that loads, expands, saves and cancels the
 * playlist by intent and reports each outcome as a local broadcast, and checks how the activity
 * drives it across its lifecycle. Each test starts jobs built by job(), load() or expand(), or
 * starts and stops the activity, and then expect() waits for the broadcasts and compares them in
 * order. The receiver set up in the instance initializer records each broadcast as the action's
 * last part plus its status extra. The test and the service share the playlist through the static
 * getPlaylist and setPlaylist.
 */
package com.garvevik.doorbell;

import static com.garvevik.doorbell.Audio72868_PlaylistManager.getPlaylist;
import static com.garvevik.doorbell.Audio72868_PlaylistManager.setPlaylist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are PREFIX plus "action." or "broadcast." and the action; extras are EXTRA plus
     * the key.
     */
    private static final String PREFIX = "com.garvevik.doorbell.Audio72868.PlaylistManager.",
            EXTRA = "com.garvevik.doorbell.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and its own
     * registered receiver.
     */
    private final Host host = new Host();
    /** The manager's broadcasts: the action's last part, then the status it carries. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // PREFIX.length() + 10 also skips "broadcast.", which is 10 characters, so the
            // PLAYLIST_NOT_LOADED broadcast carrying status NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
    };
    private ActivityController<Audio72868> controller;

    {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are heard; a broadcast with any other action goes unrecorded.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        // Tests that never start the activity leave controller null.
        if (controller != null)
            controller.close();
        // Pairs with the registration in the initializer, so the receiver is not left registered
        // after the test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    private Intent job(String action, String file) {
        // The intent names the manager class, so startService reaches it by component; a null file
        // puts a null FILENAME extra.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio72868_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load(long maxAge) {
        return job("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) {
        // Expanding builds the list from four string-array resources given by id;
        // SAVE_AFTER_EXPANDING decides whether a PLAYLIST_SAVED follows.
        return job("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio72868_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio72868_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio72868_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio72868_track_types);
    }

    /** Starts the job, if any, and checks the broadcasts that follow. */
    private void expect(Intent job, String... broadcasts) {
        if (job != null)
            host.app.startService(job);
        // Waits only until enough broadcasts have arrived, then demands the exact list, so an
        // extra or reordered broadcast already received fails the check.
        host.until(() -> heard.size() >= broadcasts.length);
        assertEquals(Arrays.asList(broadcasts), heard);
        // Clearing makes the next expect see only the broadcasts that follow it.
        heard.clear();
    }

    private Audio72868 start() {
        controller = Robolectric.buildActivity(Audio72868.class).setup();
        return controller.get();
    }

    private static Playlist oneSound() {
        // Builds a one-track playlist with id "one" from plain arrays, with no descriptions or
        // types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.id = "one";
        expander.addTracks(new String[] { "ding_dong.wav" }, new String[] { "Ding Dong" }, null, null);
        return expander.build();
    }

    private void write(String json) throws IOException {
        // Writes raw text into the file that the LOAD jobs read, so a test can hand the manager
        // any content.
        try (OutputStream out = host.app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes());
        }
    }

    private List<String> titles(List<AudioItem> items) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : items)
            titles.add(item.title);
        return titles;
    }

    private List<String> sounds() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio72868_track_titles));
    }

    private static List<String> rows(Audio72868 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getCount(); i++)
            rows.add(((TextView) recycler.getAdapter().getView(i, null, recycler).findViewById(R.id.row_title)).getText().toString());
        return rows;
    }

    private boolean managerStarted() {
        // Draws from Robolectric's queue of started services, which removes the entries, so each
        // call sees only the starts not yet drawn.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(Audio72868_PlaylistManager.class.getName()))
                return true;
        return false;
    }

    private static MenuItem refresh(Audio72868 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void loadGivesAPlaylistSavedWithinTheMaxAge() throws IOException {
        // With no file yet the load reports NOT_FOUND; after a FileStore write, the same job loads
        // the playlist with its id and title.
        expect(load(DAY), "PLAYLIST_NOT_LOADED NOT_FOUND");
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("list.json", Context.MODE_PRIVATE))) {
            new Playlist.FileStore(oneSound()).write(out);
        }
        expect(load(DAY), "PLAYLIST_LOADED");
        assertEquals("one", getPlaylist().id);
        assertEquals(List.of("Ding Dong"), titles(getPlaylist().items));
        // A saved time of 1 is far more than a day old, so the file is STALE, yet a max age of 0
        // accepts the same file.
        write("{\"saved\":1,\"items\":[]}");
        expect(load(DAY), "PLAYLIST_NOT_LOADED STALE");
        expect(load(0), "PLAYLIST_LOADED");
        // A saved time far in the future is reported as STALE too, not loaded.
        write("{\"saved\":9000000000000000,\"items\":[]}");
        expect(load(DAY), "PLAYLIST_NOT_LOADED STALE");
        // Unparsable content gives ERROR_LOADING inside a NOT_LOADED broadcast, while an empty
        // file name fails the job with a plain ERROR broadcast.
        write("not a playlist");
        expect(load(DAY), "PLAYLIST_NOT_LOADED ERROR_LOADING");
        expect(job("LOAD", ""), "ERROR ERROR_LOADING");
    }

    @Test
    public void cancelEndsTheLoadAndExpandAfterIt() {
        setPlaylist(oneSound());
        // CANCEL is started before the load and the expand, and both later jobs end with their own
        // cancelled error.
        host.app.startService(job("CANCEL", null));
        host.app.startService(load(0));
        expect(expand(false), "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING");
    }

    @Test
    public void expandBuildsThePlaylistFromTheResourceArraysAndSavesItWhenAsked() {
        setPlaylist(oneSound());
        // The expand keeps the playlist's id "one" but replaces its tracks with the resource
        // arrays, first row included.
        expect(expand(false), "PLAYLIST_EXPANDED");
        assertEquals("one", getPlaylist().id);
        assertEquals(sounds(), titles(getPlaylist().items));
        AudioItem first = getPlaylist().items.get(0);
        assertEquals("ding_dong.wav", first.path);
        assertEquals(host.app.getResources().getStringArray(R.array.Audio72868_track_descriptions)[0], first.description);
        // Without SAVE_AFTER_EXPANDING no file is written.
        assertFalse(host.app.getFileStreamPath("list.json").exists());
        expect(expand(true), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("list.json").exists());
        // With no playlist set there is nothing to expand, so the job fails even when saving is
        // asked.
        setPlaylist(null);
        expect(expand(true), "ERROR ERROR_EXPANDING");
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        setPlaylist(oneSound());
        // SAVE writes the current playlist; clearing the playlist and then loading shows that the
        // file round-trips.
        expect(job("SAVE", "list.json"), "PLAYLIST_SAVED");
        setPlaylist(null);
        expect(load(DAY), "PLAYLIST_LOADED");
        assertEquals(List.of("Ding Dong"), titles(getPlaylist().items));
        // An empty file name and a null playlist each fail the save.
        expect(job("SAVE", ""), "ERROR ERROR_SAVING");
        setPlaylist(null);
        expect(job("SAVE", "list.json"), "ERROR ERROR_SAVING");
    }

    @Test
    public void statusIsKeptForALaterInstance() {
        expect(load(DAY), "PLAYLIST_NOT_LOADED NOT_FOUND");
        // A manager created afterwards reads the NOT_FOUND status left by the earlier job and is
        // not loading, so the status outlives the instance.
        Audio72868_PlaylistManager later = Robolectric.buildService(Audio72868_PlaylistManager.class).create().get();
        assertEquals(PlaylistState.NOT_FOUND, Audio72868_PlaylistManager.getStatus(later));
        assertFalse(Audio72868_PlaylistManager.isLoading(later));
    }

    @Test
    public void firstStartExpandsAndSavesTheListALaterStartLoadsIt() {
        Audio72868 first = start();
        // A first start finds no file, expands from the resources and saves.
        expect(null, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(sounds(), rows(first));
        // Closing the activity saves the list again.
        controller.close();
        expect(null, "PLAYLIST_SAVED");
        Audio72868 later = start();
        // A later start loads the saved file instead of expanding, and then saves once more.
        expect(null, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(sounds(), rows(later));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShown() {
        Audio72868 activity = start();
        expect(null, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh(activity).isActionViewExpanded());
        // Selecting refresh expands its action view as progress while the manager expands, and the
        // view collapses once the expansion and the save are reported.
        activity.onOptionsItemSelected(refresh(activity));
        assertTrue(refresh(activity).isActionViewExpanded());
        expect(null, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh(activity).isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartLoadsOrExpandsByTheStoredStatus() {
        Audio72868 activity = start();
        expect(null, "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Stopping the activity saves; a restart then loads the saved list.
        controller.pause().stop();
        expect(null, "PLAYLIST_SAVED");
        controller.restart();
        expect(null, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        controller.pause().stop();
        expect(null, "PLAYLIST_SAVED");
        // After an expand that was left unsaved, the restart expands again rather than loading,
        // then saves.
        setPlaylist(oneSound());
        expect(expand(false), "PLAYLIST_EXPANDED");
        controller.restart();
        expect(null, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(sounds(), rows(activity));
    }

    @Test
    public void aStartWhileTheManagerIsExpandingWaitsForIt() {
        // Presets the status EXPANDING in the preferences named after the manager, so the activity
        // starts while an expansion is recorded as running.
        host.app.getSharedPreferences("com.garvevik.doorbell.Audio72868.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        Audio72868 activity = start();
        // The start shows progress on refresh instead of starting a job.
        assertTrue(refresh(activity).isActionViewExpanded());
        controller.pause().stop();
        // neither a load at the start nor a save at the stop
        assertFalse(managerStarted());
    }

    @Test
    public void withoutNetworkTheListIsBuiltAtOnceAndNeverSaved() {
        // With no active network the list comes straight from the resources, with no refresh entry
        // and no manager job at start or stop.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio72868 activity = start();
        assertEquals(sounds(), rows(activity));
        assertNull(refresh(activity));
        controller.pause().stop();
        assertFalse(managerStarted());
    }
}
