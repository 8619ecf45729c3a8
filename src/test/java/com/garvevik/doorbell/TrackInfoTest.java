/*
 * Robolectric tests for the track info action on Audio72868. Each test optionally saves a playlist
 * through Host, builds the activity, long-presses a row and picks the context-menu item in group
 * 6, then waits through host.until for dialog id 2 (the info dialog) or a toast. LoopbackServer
 * serves status pages and counts requests, so the tests can check for errors, live-stream status,
 * cached failures, cancellation and recreation.
 */
package com.garvevik.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /** Saves a playlist of the given (type, path) items as Launcher.serve() does; none: the app's sounds. */
    private ActivityController<Audio72868> start(String... typesAndPaths) throws IOException {
        // Arguments come in pairs, type then path; an odd count makes typesAndPaths[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        if (typesAndPaths.length > 0) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
            // For example, start("live", url) adds one track of type "live" at url, titled "Extra"
            // and described "About it".
            for (int i = 0; i < typesAndPaths.length; i += 2)
                expander.addTracks(new String[] { typesAndPaths[i + 1] }, new String[] { "Extra" },
                        new String[] { "About it" }, new String[] { typesAndPaths[i] });
            host.savePlaylist(expander);
        }
        // setup() takes the activity through create, start, resume and visible before
        // host.settle() runs.
        ActivityController<Audio72868> controller = Robolectric.buildActivity(Audio72868.class).setup();
        host.settle();
        return controller;
    }

    /** Long-presses the row and picks "Track info". */
    private static void trackInfo(Audio72868 activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // getView with a null convertView builds a fresh row view for that position, and its
        // context menu is filled into a ContextMenuBuilder so the items can be searched without a
        // real long press.
        recycler.getAdapter().getView(row, null, recycler).createContextMenu(menu);
        // Every item whose group id is 6 goes to onContextItemSelected; if none has that group,
        // nothing is selected and the later waits fail.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                activity.onContextItemSelected(menu.getItem(i));
    }

    /** The info dialog's text view, once the dialog is there. */
    private TextView shown(Audio72868 activity, int id) {
        // assertTrue fails the test if host.until reports that dialog 2 never appeared, instead of
        // returning a null view.
        assertTrue(host.until(() -> shadowOf(activity).getDialogById(2) != null));
        return shadowOf(activity).getDialogById(2).findViewById(id);
    }

    @Test
    public void showsTitleAndDescriptionOfSound() throws IOException {
        Audio72868 activity = start().get();
        trackInfo(activity, 0);
        assertEquals("Ding Dong", shown(activity, R.id.title_text).getText().toString());
        assertEquals("The familiar two-tone ding-dong of a home doorbell.",
                shown(activity, R.id.description_text).getText().toString());
        // a sound has no stream status
        assertEquals(View.GONE, shown(activity, R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingAssetAndFailedFetchCloseProgressDialogWithMessage() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            // Row 0 is a local asset that does not exist and row 1 a remote path the server was
            // never given, so both lookups fail.
            Audio72868 activity = start("local", "missing.wav", "remote", server.url("/gone.wav")).get();
            for (int row = 0; row < 2; row++) {
                trackInfo(activity, row);
                // A fresh effectively-final local lets the lambda capture it: one toast is
                // expected after row 0, two after row 1.
                int toasts = row + 1;
                assertTrue(host.until(() -> ShadowToast.shownToastCount() == toasts));
                assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
                // removed: Android's removeDialog also dismisses it, Robolectric's only forgets it
                assertNull(shadowOf(activity).getDialogById(3));
                assertNull(shadowOf(activity).getDialogById(2));
            }
        }
    }

    @Test
    public void liveStreamShowsServerStatus() throws IOException {
        // As the expected text shows, the first field gives current listeners (3), the third the
        // peak (7), the fourth the maximum (50) and the sixth the bitrate (128); everything after
        // the sixth comma stays together as "Song, Title".
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>3,1,7,50,3,128,Song, Title</body></html>".getBytes(StandardCharsets.UTF_8))) {
            Audio72868 activity = start("live", server.url("/stream")).get();
            trackInfo(activity, 0);
            // The song title follows the track title "Extra" after a blank line.
            assertEquals("Extra\n\nSong, Title", shown(activity, R.id.title_text).getText().toString());
            assertEquals("Stream is online\nListeners: 3 of 50\nPeak listeners: 7\nMax listeners: 50\n"
                    + "Bitrate: 128 kbps", shown(activity, R.id.shoutcast_text).getText().toString());
        }
    }

    @Test
    public void liveStreamWithoutStatusPageShowsItsInfoAlone() throws IOException {
        // The page is served, but its body has none of the comma-separated fields, so no stream
        // status is shown.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8))) {
            Audio72868 activity = start("live", server.url("/stream")).get();
            trackInfo(activity, 0);
            assertEquals("Extra", shown(activity, R.id.title_text).getText().toString());
            assertEquals(View.GONE, shown(activity, R.id.shoutcast_text).getVisibility());
            // the failed page is remembered: the next track info shows at once, without a request
            activity.removeDialog(2);
            trackInfo(activity, 0);
            assertEquals("Extra", shown(activity, R.id.title_text).getText().toString());
            assertEquals(1, server.requests.get());
        }
    }

    @Test
    public void cancellingProgressDialogStopsFetch() throws IOException {
        Audio72868 activity;
        PlaylistTask<?> task;
        // The socket accepts but never answers, with a backlog of 1 on loopback; the 10 s timeout
        // makes accept throw instead of hanging if no fetch arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            activity = start("live", "http://127.0.0.1:" + silent.getLocalPort() + "/stream").get();
            trackInfo(activity, 0);
            // The task is captured while the fetch runs, so the wait below can watch this task's
            // status.
            task = activity.playlistTask;
            try (Socket fetch = silent.accept()) { // the fetch is under way
                // The latest dialog is cancelled while the connection is still open; leaving the
                // try blocks then closes both sockets.
                ShadowDialog.getLatestDialog().cancel();
                host.settle();
            }
        }
        // the server hung up: the fetch ends, cancelled, with no info dialog
        assertTrue(host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void fetchAndDialogSurviveConfigurationChange() throws IOException {
        // With no tracks saved, row 0 is the app's Ding Dong sound, as in the first test.
        ActivityController<Audio72868> controller = start();
        trackInfo(controller.get(), 0);
        // Robolectric keeps no managed dialogs: show the open one again, as Android restores it
        controller.recreate().get().showDialog(3);
        assertEquals("Ding Dong", shown(controller.get(), R.id.title_text).getText().toString());
        // A second recreate, with the info dialog now open, checks that it is rebuilt with the
        // same title.
        controller.recreate().get().showDialog(2);
        assertEquals("Ding Dong", shown(controller.get(), R.id.title_text).getText().toString());
    }
}
