/*
 * Drives the soundboard activity Audio72868 under Robolectric and checks its list and its playback
 * through the bound SoundboardService. start() cuts the network, builds the activity and fetches
 * the service through Host. Each test then acts through row clicks, buttons, long-press menus or
 * the options menu, and calls host.settle() so the service and views catch up. It then checks the
 * service state, the player's data source and the row's state text. playing() ties these together
 * by proving that the service, the player and the list agree on one index.
 */
package com.garvevik.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The soundboard's static list and its playback through the bound SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The five titles in list order; the index steps in the tests depend on this count, such as
     * prev from index 0 landing on index 4.
     */
    private static final List<String> TITLES =
            Arrays.asList("Ding Dong", "Classic Bell", "Buzzer", "Westminster Chime", "Triple Ding");

    private Host host;
    private Audio72868 activity;
    private SoundboardService service;
    private RecyclerView list;

    @Before
    public void start() {
        host = new Host();
        // With no active network the activity builds its list at once, as PlaylistManagerTest
        // checks, so the rows exist right after setup.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // an asset's data source names its offset in the resource apk, which tells the assets apart
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // setup() runs the activity through create, start and resume; settle then lets pending
        // work run before the service is fetched.
        activity = Robolectric.buildActivity(Audio72868.class).setup().get();
        host.settle();
        service = host.service(SoundboardService.class);
        list = activity.findViewById(R.id.recycler);
    }

    private TextView cell(int row, int id) {
        // Builds a fresh row view from the adapter with no view to reuse, so the text reflects the
        // adapter's current data rather than what the list last drew.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private String rowState(int row) {
        return cell(row, R.id.row_state).getText().toString();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** The index the service plays, after checking that it plays that asset. */
    private int playing() throws Exception {
        assertTrue(service.isPlaying());
        int index = service.getPlaylist().getCurrentIndex();
        // Opens the asset the service names; with the transform set in start() both data sources
        // reduce to the asset's offset, so equality means the player holds exactly this sound.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("sounds/" + service.getCurrentItem().path)) {
            assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    shadowOf(service.player).getDataSource());
        }
        // Checks the player itself, besides the service's own flag.
        assertTrue(shadowOf(service.player).isReallyPlaying());
        // The adapter must mark the same index, which ties the list to the service.
        assertEquals("Playing", rowState(index));
        return index;
    }

    /** Lets the sound of 1 s play to its end. */
    private void finishSound() {
        // Idling the main looper for one second lets the player's completion run; settle then lets
        // the service react by its repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
    }

    private ContextMenuBuilder longPress(int row) {
        // Builds the long-press menu directly by asking a fresh row view to fill a
        // ContextMenuBuilder.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getAdapter().getView(row, null, list).createContextMenu(menu);
        return menu;
    }

    /** The play, pause and stop entries (groups 14 to 17) the row offers. */
    private List<Integer> playEntries(int row) {
        ContextMenuBuilder menu = longPress(row);
        List<Integer> groups = new ArrayList<>();
        // Keeps only groups 14 to 17, in menu order, so the result compares against exact
        // sequences such as 14, 16, 17.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 14 && menu.getItem(i).getGroupId() <= 17)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void pick(int row, int group) {
        ContextMenuBuilder menu = longPress(row);
        MenuItem entry = null;
        // When several entries share the group id, the last one found is taken.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                entry = menu.getItem(i);
        // The activity must report the item as handled, and settle lets the service act on it.
        assertTrue(activity.onContextItemSelected(entry));
        host.settle();
    }

    private MenuItem option(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu runs first so the checked states reflect the current repeat mode
        // before the item is read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    @Test
    public void listsEachSoundByTitle() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(cell(i, R.id.row_title).getText().toString());
        assertEquals(TITLES, titles);
    }

    @Test
    public void tappingARowPlaysItsSound() throws Exception {
        // Row 1 is Classic Bell, the second title.
        list.getAdapter().getView(1, null, list).performClick();
        host.settle();
        assertEquals(1, playing());
        assertEquals("classic_bell.wav", service.getCurrentItem().path);
        // the shown list is refreshed too
        assertEquals("Playing", ((TextView) list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        // Row 0 was never played, so its state text is empty.
        assertEquals("", rowState(0));
    }

    @Test
    public void buttonsPlayPauseStopAndMove() throws Exception {
        press(R.id.play);
        assertEquals(0, playing());
        MediaPlayer player = service.player;
        press(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", rowState(0));
        press(R.id.play);
        // Resuming after a pause keeps the same MediaPlayer.
        assertSame(player, service.player);
        assertEquals(0, playing());
        // prev from the first sound wraps to the last, index 4 of five, and next from index 4
        // wraps back to 0.
        press(R.id.prev);
        assertEquals(4, playing());
        press(R.id.next);
        assertEquals(0, playing());
        press(R.id.next);
        assertEquals(1, playing());
        press(R.id.prev);
        assertEquals(0, playing());
        // Stopping returns the service to idle and clears the row's state text.
        press(R.id.stop);
        assertTrue(service.isIdle());
        assertEquals("", rowState(0));
    }

    @Test
    public void repeatIndicatorAndMenuSetTheKeptMode() {
        // Three presses from the starting mode step through single, all and off; each press must
        // show its toast and check the matching menu item.
        String[] toasts = { "Repeating current sound", "Repeating all sounds", "Repeat is off" };
        int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < 3; i++) {
            press(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(option(checked[i]).isChecked());
        }
        // Choosing a mode in the menu sets it directly, outside the cycle order.
        assertTrue(activity.onOptionsItemSelected(option(R.id.repeat_mode_all)));
        assertTrue(option(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void soundEndFollowsRepeatMode() throws Exception {
        // With single repeat, the sound at row 2 replays when it ends, on a new MediaPlayer, and
        // stays at index 2.
        activity.onOptionsItemSelected(option(R.id.repeat_mode_single));
        list.getAdapter().getView(2, null, list).performClick();
        host.settle();
        MediaPlayer first = service.player;
        finishSound();
        assertNotSame(first, service.player);
        assertEquals(2, playing());

        // With repeat all, the last row, index 4, is started from its long-press play entry, and
        // its end wraps to index 0.
        activity.onOptionsItemSelected(option(R.id.repeat_mode_all));
        pick(4, 14);
        finishSound();
        assertEquals(0, playing());

        // With repeat off, the end of row 3 leaves the service idle and the row blank.
        activity.onOptionsItemSelected(option(R.id.repeat_mode_off));
        pick(3, 14);
        finishSound();
        assertTrue(service.isIdle());
        assertEquals("", rowState(3));
    }

    @Test
    public void optionsMenuStopsAndGoesToCurrentTrack() throws Exception {
        // Before anything plays there is no current track, which the activity reports with a
        // toast.
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        press(R.id.play);
        assertEquals(0, playing());
        // The options menu's stop must be handled and must leave the service idle.
        assertTrue(activity.onOptionsItemSelected(option(R.id.stop)));
        host.settle();
        assertTrue(service.isIdle());
    }

    @Test
    public void longPressOffersPlayPauseAndStopWhereTheyAct() throws Exception {
        // An idle row offers only play; the row that plays also offers pause and stop, while the
        // other rows still offer only play.
        assertEquals(Arrays.asList(14), playEntries(1));
        pick(1, 14);
        assertEquals(1, playing());
        assertEquals(Arrays.asList(14, 16, 17), playEntries(1));
        assertEquals(Arrays.asList(14), playEntries(0));
        // Group 16 pauses and group 17 stops; group 14 resumes the paused row.
        pick(1, 16);
        assertTrue(service.isPaused());
        pick(1, 14);
        assertEquals(1, playing());
        pick(1, 17);
        assertTrue(service.isIdle());
    }
}
