/*
 * Static helpers shared by all tests. launch registers the stream, prepares the binding, builds
 * MainActivity through its whole lifecycle and carries out any starts it asked for. runStarts does
 * the system's part for startService: it creates MediaPlayerService on the first start and
 * connects every waiting binding to its binder. idle advances the main looper's clock so that
 * posted and delayed work runs. The static service and controller fields carry state between these
 * calls within a test, and each launch resets them.
 */
package com.quasafen.ondaplanasantacruz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Does the phone's part that Robolectric leaves out: a stream at the service's URL, and the start
 * and binding of MediaPlayerService that MainActivity asks for.
 */
public class Phone {
    /**
     * Created on the first start after a launch and null until then, which lets runStarts create
     * it only once.
     */
    public static ServiceController<MediaPlayerService> service;
    /**
     * The controller of the latest launch; tests use it to deliver new intents and to pause and
     * resume the activity.
     */
    public static ActivityController<MainActivity> controller;

    /** Launches MainActivity as the launcher icon does, with the stream and the service ready. */
    public static MainActivity launch(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        // A radio stream does not end; it is ready half a second after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example:10985/radio"),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
        // A binding without auto-create waits for the service to exist: runStarts connects it.
        shadowOf(application).declareActionUnbindable(null);
        // Cleared so that a service from an earlier test is never reused.
        service = null;
        // Robolectric drops the timeout of a snackbar that an earlier test left up, and Material's
        // manager keeps it as the current one: a new snackbar would wait behind it, held only
        // weakly. A started app has no snackbar up, so the manager starts anew.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(application.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Carries out any start that onCreate asked for, such as the play of a launch by the
        // alarm.
        runStarts();
        return controller.get();
    }

    /** Lets the phone's main thread run for the given time. */
    public static void idle(long millis) {
        // idleFor runs every task due within the window while advancing the clock; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs onStartCommand for each start that the app asked for, creating the service and
     * connecting the waiting bindings at the first; returns the service, or null when none was
     * started.
     */
    public static MediaPlayerService runStarts() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service == null) {
                // The service is created with the intent of the first start.
                service = Robolectric.buildService(MediaPlayerService.class, intent).create();
                for (ServiceConnection connection : shadowOf(application).getBoundServiceConnections()) {
                    // Hands each registered connection the service's binder, which MainActivity
                    // casts to LocalBinder.
                    connection.onServiceConnected(intent.getComponent(), service.get().binder);
                }
            }
            // Every start, the first included, runs onStartCommand with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs what the starts posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }
}
