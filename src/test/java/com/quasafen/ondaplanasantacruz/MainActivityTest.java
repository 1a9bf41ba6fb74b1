/*
 * Robolectric tests of MainActivity as a user meets it. They cover the home screen at launch, the
 * play button through loading, notification and pause, back and up navigation, a cast session
 * taking over the button, interstitials on page changes and the RECORD_AUDIO request. Each test
 * starts from Phone.launch, so the stream and the service start are ready. The main looper is
 * idled wherever a fragment commit or a delayed step must run before an assertion.
 */
package com.quasafen.ondaplanasantacruz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void launch() {
        activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheHomeScreen() {
        assertEquals(activity.getString(R.string.app_name), text(R.id.app_name_main));
        assertEquals(activity.getString(R.string.welcome), text(R.id.welcome));
        assertEquals(activity.getString(R.string.data_consumption), text(R.id.tvDataConsumption));
        assertEquals(activity.getString(R.string.play), activity.findViewById(R.id.fabPlayPause).getContentDescription());
        assertTrue(activity.findViewById(R.id.waveform) instanceof GLAudioVisualizationView);
        // The binding without auto-create leaves the reference null until a start creates the
        // service.
        assertNull("no service before the first play", activity.getMediaPlayerService());
    }

    @Test
    public void playButtonStreamsAndPauses() {
        View playPause = activity.findViewById(R.id.fabPlayPause);
        playPause.performClick();
        // The click only asks for a start; runStarts creates the service and connects the binding,
        // after which onLoading shows the dialog.
        MediaPlayerService service = Phone.runStarts();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Past the stream's 500 ms preparation: onReady dismisses the dialog and onStarted
        // attaches the visualizer.
        Phone.idle(1000);
        assertTrue(service.isPlaying());
        assertFalse(loading.isShowing());
        assertEquals(activity.getString(R.string.pause), playPause.getContentDescription());
        assertNotNull("visualizer linked to the player's session",
                ReflectionHelpers.getField(activity.findViewById(R.id.waveform), "dbmHandler"));
        Notification notification = notification(activity);
        // Ongoing while playing, so the notification cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getString(R.string.pause), notification.actions[0].title);
        assertEquals(activity.getString(R.string.close), notification.actions[1].title);

        playPause.performClick();
        // No idling is needed here: togglePlayback calls pause directly on the bound service.
        assertFalse(service.isPlaying());
        assertEquals(activity.getString(R.string.play), playPause.getContentDescription());
        assertEquals(activity.getString(R.string.play), notification(activity).actions[0].title);
    }

    static Notification notification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the service's notification up by the id it is posted under; null when none is
        // showing.
        return shadowOf(manager).getNotification(10051983);
    }

    @Test
    public void backAndUpReturnHomeAndDoubleBackCloses() {
        shadowOf(activity).clickMenuItem(R.id.timer);
        Phone.idle(0);
        assertNull(activity.getHomeScreen());
        // Back from a page goes home instead of leaving the app.
        activity.onBackPressed();
        Phone.idle(0);
        assertNotNull(activity.getHomeScreen());

        shadowOf(activity).clickMenuItem(R.id.news);
        Phone.idle(0);
        // Up from a page goes home too.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Phone.idle(0);
        assertNotNull(activity.getHomeScreen());

        activity.onBackPressed();
        // Waiting 3.1 s lets the warning window lapse, so the next press counts as a first press
        // again and only the one after it closes.
        Phone.idle(3100);
        activity.onBackPressed();
        assertFalse("a second press after 3 s only warns again", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void castSessionMakesThePlayButtonStopCasting() {
        CastContext castContext = CastContext.getSharedInstance(activity);
        assertEquals("CC1AD845", castContext.getCastOptions().getReceiverApplicationId());
        castContext.getSessionManager().currentCastSession = new CastSession();
        // Pausing and resuming lets the home screen read the cast state again, now that a session
        // is set on the session manager.
        Phone.controller.pause().resume();
        View playPause = activity.findViewById(R.id.fabPlayPause);
        // With a cast session, the button shows pause even though no local service exists.
        assertEquals(activity.getString(R.string.pause), playPause.getContentDescription());

        // With a cast session the click ends that session and asks for no local start, so
        // runStarts returns null.
        playPause.performClick();
        assertNull(castContext.getSessionManager().getCurrentCastSession());
        assertNull("no local stream started", Phone.runStarts());
        assertEquals(activity.getString(R.string.play), playPause.getContentDescription());
    }

    @Test
    public void everyThirdPageLoadsAndShowsAnInterstitial() {
        // interstitial is static and outlives each test, so it is reset first.
        CommonToolsActivity.interstitial = null;
        shadowOf(activity).clickMenuItem(R.id.radio_guide);
        shadowOf(activity).clickMenuItem(R.id.help);
        Phone.idle(0);
        // After two page changes screenChanges is 2, and no interstitial exists yet.
        assertNull(CommonToolsActivity.interstitial);
        shadowOf(activity).clickMenuItem(R.id.about);
        Phone.idle(0);
        assertEquals(1, CommonToolsActivity.interstitial.shown);
    }

    @Test
    public void recordAudioIsAskedForOnlyUntilGranted() {
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity second = Phone.launch(new Intent(Intent.ACTION_MAIN));
        // RECORD_AUDIO is already granted, so the second launch requests nothing.
        assertNull(shadowOf(second).getLastRequestedPermission());

        // Android holds one pending request at a time, so the missing ones share one request.
        second.requestPermissions(new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)), new ArrayList<>(Arrays.asList(1, 2, 3)));
        ShadowActivity.PermissionsRequest request = shadowOf(second).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS},
                request.requestedPermissions);
        // The granted RECORD_AUDIO is dropped, and the request takes the code paired with the
        // first missing permission, 2.
        assertEquals(2, request.requestCode);
    }
}
