/*
 * Each test starts the stream with the play button and then feeds the service one source of
 * interruption: notification actions and the session callback, audio focus changes, call states,
 * the noisy broadcast or a player error. assertPlaying idles past the preparation time before it
 * checks both the service's state and the home screen's button. It therefore confirms that the
 * listener reached the activity, not only that the player changed.
 */
package com.quasafen.ondaplanasantacruz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service as the app joins it: started by the play button, then driven by the notification
 * and by the phone's interruptions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    MainActivity activity;
    MediaPlayerService service;
    View playPause;

    @Before
    public void play() {
        activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
        playPause = activity.findViewById(R.id.fabPlayPause);
        playPause.performClick();
        service = Phone.runStarts();
        Phone.idle(1000);
        // Setup fails early if the stream never plays, so every test starts from a playing state.
        assertTrue(service.isPlaying());
    }

    void assertPlaying(boolean playing) {
        // Idling first lets a new player that a resume had to build finish preparing.
        Phone.idle(1000);
        assertEquals(playing, service.isPlaying());
        assertEquals(activity.getString(playing ? R.string.pause : R.string.play), playPause.getContentDescription());
    }

    @Test
    public void notificationActionsReachTheSessionCallback() throws Exception {
        // One end: each action's PendingIntent is a start of this service with the action that
        // handleIntentAction hands to the session's transport controls.
        Notification notification = MainActivityTest.notification(activity);
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent close = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("com.quasafen.ondaplanasantacruz.action.PAUSE", pause.getAction());
        assertEquals("com.quasafen.ondaplanasantacruz.action.STOP", close.getAction());
        assertEquals(MediaPlayerService.class.getName(), close.getComponent().getClassName());
        notification.actions[0].actionIntent.send();
        // Sending PAUSE makes a start of the service with that action; runStarts delivers it to
        // onStartCommand.
        Phone.runStarts();

        // The other end: the session's callback, which the transport controls reach on a phone.
        Object session = ReflectionHelpers.getField(service.mediaSession, "mImpl");
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(session, "getCallback");
        callback.onPause();
        assertPlaying(false);
        assertEquals(activity.getString(R.string.play), MainActivityTest.notification(activity).actions[0].title);
        callback.onPlay();
        assertPlaying(true);
        callback.onStop();
        Phone.idle(0);
        // onStop stops the service itself and removes its notification. The STOP broadcast that
        // follows reaches MainActivity's receiver, which finishes the activity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(MainActivityTest.notification(activity));
        assertTrue("the STOP broadcast closes the app", activity.isFinishing());
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1 without pausing.
        assertEquals(0.1f, shadowOf(service.getMediaPlayer()).getLeftVolume(), 0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPlaying(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(true);
        // Regaining focus after a duck restores full volume as well as resuming.
        assertEquals(1f, shadowOf(service.getMediaPlayer()).getLeftVolume(), 0);

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player, so getMediaPlayer returns null; a later gain
        // builds and prepares a new one.
        assertNull(service.getMediaPlayer());
        assertEquals(activity.getString(R.string.play), playPause.getContentDescription());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(true);
    }

    @Test
    public void callPausesAndItsEndResumes() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertPlaying(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertPlaying(false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertPlaying(true);
        // Once the call ends and playback resumes, pausedByCall is reset.
        assertFalse(service.pausedByCall);

        // Here the user pauses before the call, so playback was not paused by the call and its end
        // does not resume it.
        playPause.performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertPlaying(false);
    }

    @Test
    public void unpluggedHeadphonesPause() {
        // The system sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move to the
        // speaker, for example when headphones are unplugged.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertPlaying(false);
    }

    @Test
    public void streamErrorShowsToastAndWaitsForPlay() {
        MediaPlayer failed = service.getMediaPlayer();
        // After the error, the failed player stays in place and playback stays stopped until the
        // user presses play.
        shadowOf(failed).invokeErrorListener(1, 0);
        assertEquals(activity.getString(R.string.mediaplayer_error), ShadowToast.getTextOfLatestToast());
        assertPlaying(false);
        assertSame("no reconnect on its own", failed, service.getMediaPlayer());

        playPause.performClick();
        assertPlaying(true);
        // Pressing play replaces the failed player and releases the old one, which ends in the END
        // state.
        assertEquals("the replaced player is released", ShadowMediaPlayer.State.END, shadowOf(failed).getState());
    }
}
