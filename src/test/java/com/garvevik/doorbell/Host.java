package com.garvevik.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which records startService and bindService but runs no
 * service: it creates each service the app asks for, hands it every start intent, registers the
 * binders of the services the activity binds, and runs the main looper while background work
 * (IntentService threads, AsyncTask, downloads) posts back. As the device, it has mounted external
 * storage, does not let the app change system settings until allowed, and plays any sound source
 * as a sound of one second.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // The manager must be cleared before anything here registers a receiver.
        freshBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Writing system settings starts denied, until allowWriteSettings(true).
        allowWriteSettings(false);
        // Only these two services can be bound. Their binder comes from the one shared instance,
        // so binding and starting reach the same object.
        bindable(SoundboardService.class, "com.garvevik.doorbell.soundboard.action.START");
        bindable(AudioCacheService.class, "com.garvevik.doorbell.AudioCache.action.START");
    }

    /** Each Host is a new app process: receivers left from earlier ones hear none of its broadcasts. */
    private static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // With the field null, the next getInstance builds a new manager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // onBind is called once, here, and every later bind with this intent gets that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The user's answer on the system screen that lets the app change system settings. */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Saves the expander's tracks as the soundboard's playlist, where the playlist manager keeps it. */
    void savePlaylist(Playlist.PlaylistExpander expander) throws IOException {
        expander.id = "Audio72868/playlist_499054_377952_72868";
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio72868_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.FileStore(expander.build()).write(out);
        }
    }

        /** The one instance of the service, created on first use. */
    <S extends Service> S service(Class<S> type) {
        // The cast never fails, because each key maps to a service built from that same class.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /** Destroys the services it created, as Android does when the app's process ends. */
    void destroy() {
        // onDestroy is called directly, without unbinding or stopping the services first.
        services.values().forEach(Service::onDestroy);
        services.clear();
    }

    /** Starts each recorded service intent and runs the main looper, until 200 ms pass quietly. */
    void settle() {
        // Ten quiet rounds of about 20 ms each make the 200 ms.
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = false;
            // Every recorded start is drained in order, each with a new start id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Start ids count up from 1 across all services together.
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Pending main-looper work also counts as busy, so results posted back get run before
            // quiet is counted.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            pause(20);
        }
    }

    /** Settles until the condition holds; false when it does not within ten seconds. */
    boolean until(BooleanSupplier condition) {
        // Each settle takes at least 200 ms, so the condition is checked at most about fifty
        // times.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            settle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost.
            Thread.currentThread().interrupt();
        }
    }
}
