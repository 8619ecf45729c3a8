/*
 * Turns a Robolectric test into an interactive session. main runs the single test method through
 * JUnit, passing its arguments as a system property, and exits with 1 if it failed. run builds a
 * Host, sends AsyncTasks to one counted background thread, optionally starts the loopback server,
 * sets up the activity and then loops over input lines. Before each command the main looper's
 * clock catches up with real time. After each, show settles until no background work is left,
 * keeps the app's managed dialogs in step, takes any system request for a later grant or deny, and
 * prints the screen.
 */
package com.garvevik.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * README's start: launches Audio72868 under Robolectric, with Host doing Android's part, reads
 * typed commands from standard input and after each prints what the screen shows. With the
 * argument "serve" it first serves a remote doorbell sound and a live stream's status page on
 * loopback and saves a soundboard playlist that holds both after the app's own sounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final String HELP = "commands: tap N | long N [entry text] | press ID | menu ID"
            + " | positive | negative | grant | deny | back | wait SECONDS | png FILE | quit";

    private Host host;
    private ActivityController<Audio72868> controller;
    private Audio72868 activity;
    // the system screen or permission request waiting for grant or deny
    private ShadowActivity.IntentForResult systemRequest;
    private int toasts;
    /**
     * Indexed by dialog id; only slots 2 and 3 are used, each holding the dialog that id showed at
     * the last show.
     */
    private final Dialog[] managed = new Dialog[4];
    /**
     * Indexed by the RingtoneManager type constant itself, hence TYPE_ALARM + 1 slots; holds each
     * type's default as last printed, so only changes get reported.
     */
    private final String[] defaultSounds = new String[RingtoneManager.TYPE_ALARM + 1];
    // the real time up to which the main looper's clock has moved
    private long clock = System.nanoTime();
    // AsyncTasks run one at a time, as AsyncTask.execute runs them, on a thread whose work is counted
    private final ExecutorService asyncTaskThread = Executors.newSingleThreadExecutor();
    /**
     * Tasks handed to the thread and not yet finished; working reads it so settling waits for
     * them.
     */
    private final AtomicInteger asyncTasks = new AtomicInteger();

    public static void main(String[] args) {
        // the test runs in Robolectric's class loader, which has its own static fields
        System.setProperty("launcher.args", String.join(" ", args));
        // Each failure's stack trace goes to standard error; the exit code is 0 only when the run
        // had none.
        int failures = 0;
        for (Failure failure : new JUnitCore().run(Launcher.class).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        host = new Host();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counting up before queueing makes the task visible to working at once, and the
            // finally counts it down even when the task throws.
            asyncTasks.incrementAndGet();
            asyncTaskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        // The loopback server runs only when one of the space-separated arguments is exactly
        // serve, and is closed after the loop.
        LoopbackServer server = Arrays.asList(System.getProperty("launcher.args", "").split(" ")).contains("serve") ? serve() : null;
        controller = Robolectric.buildActivity(Audio72868.class).setup();
        activity = controller.get();
        System.out.println(HELP);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Input ends at end of stream or at a line reading quit; blank lines are skipped without
        // printing the screen again.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty())
                continue;
            try {
                // Catching the clock up first lets delayed messages that fell due while the user
                // typed run before the command acts.
                followRealTime();
                // Splitting into at most three words keeps the rest of the line, such as a
                // multi-word menu entry for long, in one piece.
                if (!command(line.trim().split("\\s+", 3)))
                    break;
            } catch (RuntimeException e) {
                // A command that throws is printed after a leading ! and the session goes on, with
                // the screen still printed.
                System.out.println("! " + e);
            }
            show();
        }
        if (server != null)
            server.close();
    }

    private boolean command(String[] words) throws IOException {
        // Taken before the command acts, so positive, negative, back and png see the dialog that
        // was open when the command was typed.
        Dialog dialog = openDialog();
        switch (words[0]) {
        case "tap":
            row(words[1]).performClick();
            break;
        case "long":
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            row(words[1]).createContextMenu(menu);
            MenuItem entry = null;
            // Titles are compared ignoring case and the last matching entry wins; with no match or
            // no entry text, the menu's titles are printed instead.
            for (int i = 0; i < menu.size(); i++)
                if (words.length > 2 && menu.getItem(i).getTitle().toString().equalsIgnoreCase(words[2]))
                    entry = menu.getItem(i);
            if (entry != null)
                activity.onContextItemSelected(entry);
            else
                for (int i = 0; i < menu.size(); i++)
                    System.out.println("  entry: " + menu.getItem(i).getTitle());
            break;
        case "press":
            activity.findViewById(id(words[1])).performClick();
            break;
        case "menu":
            Menu options = shadowOf(activity).getOptionsMenu();
            // Lets the activity update its items before one is chosen by id.
            activity.onPrepareOptionsMenu(options);
            activity.onOptionsItemSelected(options.findItem(id(words[1])));
            break;
        case "positive":
        case "negative":
            ((AlertDialog) dialog).getButton(words[0].equals("positive") ? Dialog.BUTTON_POSITIVE
                    : Dialog.BUTTON_NEGATIVE).performClick();
            break;
        case "grant":
        case "deny":
            answer(words[0].equals("grant"));
            break;
        case "back":
            // Back closes an open dialog first; with none, it leaves the activity, tears it down,
            // settles its last work and ends the loop by returning false.
            if (dialog != null) {
                dialog.onBackPressed();
                break;
            }
            activity.onBackPressed();
            controller.pause().stop().destroy();
            settle();
            System.out.println("The app has closed.");
            return false;
        case "wait":
            try {
                // Seconds may be fractional: wait 0.5 sleeps 500 ms, and the next command's clock
                // step covers that time.
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            break;
        case "png":
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, and an open dialog is drawn over the screen
            // from the top-left corner.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            if (dialog != null)
                dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(words[1])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + words[1]);
            break;
        default:
            System.out.println(HELP);
        }
        return true;
    }

    /** The system's answer to a pending permission request or write-settings screen. */
    private void answer(boolean granted) {
        // The request is cleared before it is answered, so a grant or deny with nothing pending
        // does nothing.
        ShadowActivity.IntentForResult request = systemRequest;
        systemRequest = null;
        if (request == null)
            return;
        // For the write-settings screen the answer is the app-op mode; the activity gets RESULT_OK
        // either way, so only the mode carries the answer.
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.intent.getAction())) {
            host.allowWriteSettings(granted);
            activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
            return;
        }
        // For a permission request, every permission asked for gets the same result.
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A denial also sets the rationale flag for each permission, as after a user has refused
        // once.
        if (granted)
            shadowOf(host.app).grantPermissions(permissions);
        else
            for (String permission : permissions)
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private View row(String number) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Turns the 1-based number typed into the adapter's 0-based position.
        return recycler.getAdapter().getView(Integer.parseInt(number) - 1, null, recycler);
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier gives 0 for a name with no id resource, which is reported by name here.
        if (id == 0)
            throw new IllegalArgumentException("No id " + name);
        return id;
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; a dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Android dismisses a managed dialog that the activity removes, and prepares a managed dialog
     * each time it is shown; Robolectric does neither, so the host does it for the app's dialogs
     * (ids 2 and 3): a removed one is dismissed, a closed one is forgotten.
     */
    private void manageDialogs() {
        // Runs after each settle: a slot keeps the instance seen last time, so a different
        // instance for the same id means the old one was removed.
        for (int id = 2; id < managed.length; id++) {
            Dialog now = shadowOf(activity).getDialogById(id);
            if (managed[id] != null && managed[id] != now && managed[id].isShowing())
                managed[id].dismiss();
            // Removing a closed dialog makes the next show of that id build it afresh.
            if (now != null && !now.isShowing())
                activity.removeDialog(id);
            managed[id] = now;
        }
    }

    /** Moves the main looper's clock on by the real time passed since it last moved, as on a device. */
    private void followRealTime() {
        long now = System.nanoTime();
        // For example, 1.5 s passing between commands moves the looper's clock 1.5 s, running any
        // message posted with a delay up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
    }

    /** Settles until the background work that the commands started is done and has posted its result. */
    private void settle() {
        // host.settle returns after 200 ms without activity; this repeats it while an AsyncTask is
        // counted, a background looper or the main looper has work, or a started service waits to
        // be handed over.
        do
            host.settle();
        while (working() || !shadowOf(Looper.getMainLooper()).isIdle()
                || shadowOf(host.app).peekNextStartedService() != null);
    }

    /** Whether an AsyncTask or a background looper (IntentService threads) is at work. */
    private boolean working() {
        if (asyncTasks.get() > 0)
            return true;
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return true;
        return false;
    }

    /** Lets the clock follow real time, settles, takes the system's requests, and prints the screen. */
    private void show() {
        followRealTime();
        settle();
        manageDialogs();
        // A request started for a result is kept until grant or deny answers it; a newer one
        // replaces it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null)
            systemRequest = started;
        Intent other = shadowOf(activity).getNextStartedActivity();
        // An intent equal to the request just taken is not printed again as started.
        if (other != null && (started == null || !other.filterEquals(started.intent)))
            System.out.println("started: " + other.getAction());
        System.out.println("== " + activity.getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            System.out.println(String.format("%2d. ", i + 1) + String.join("  ", texts(adapter.getView(i, null, recycler))));
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // Only a toast shown since the last print is reported, by comparing with the count seen
        // then.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = openDialog();
        if (dialog != null)
            System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM }) {
            // String.valueOf turns a missing default into "null", so a default being cleared is
            // reported too.
            String sound = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
            // The first show only records each default; later ones print a type whose default
            // changed.
            if (defaultSounds[type] != null && !sound.equals(defaultSounds[type]))
                System.out.println("device: default sound of type " + type + " is now " + sound);
            defaultSounds[type] = sound;
        }
        if (systemRequest != null)
            System.out.println("system: allow " + (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(
                    systemRequest.intent.getAction()) ? "this app to change system settings" : String.join(", ",
                    systemRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)))
                    + "? (grant / deny)");
    }

    /** The texts of the visible text views under view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are skipped and line breaks become spaces, so each view stays on its printed
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Serves a remote sound and a stream's status page, and saves a playlist naming both. */
    private LoopbackServer serve() throws IOException {
        byte[] bell;
        // The remote sound's bytes are the app's own bundled ding_dong.wav asset.
        try (InputStream in = host.app.getAssets().open("sounds/ding_dong.wav")) {
            bell = in.readAllBytes();
        }
        LoopbackServer server = new LoopbackServer()
                .serve("/remote_bell.wav", "audio/wav", bell)
                .serve("/7.html", "text/html", "<html><body>3,1,7,50,3,128,Ding Dong Live</body></html>"
                        .getBytes(StandardCharsets.UTF_8));
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The app's tracks, from its resource arrays, come first, so the remote and live entries
        // follow them in the list.
        expander.addTracks(res.getStringArray(R.array.Audio72868_track_files),
                res.getStringArray(R.array.Audio72868_track_titles),
                res.getStringArray(R.array.Audio72868_track_descriptions),
                res.getStringArray(R.array.Audio72868_track_types));
        expander.addTracks(new String[] { server.url("/remote_bell.wav"), server.url("/stream") },
                new String[] { "Remote Bell", "Doorbell Radio" },
                new String[] { "A doorbell sound on a web server.", "A live stream of doorbell sounds." },
                new String[] { "remote", "live" });
        host.savePlaylist(expander);
        System.out.println("Serving on " + server.url("/"));
        return server;
    }
}
