/*
 * Plays one fixed internet radio stream from a service that is both started and bound, rebuilding
 * its MediaPlayer through prepareStream each time playback begins. Commands arrive from bound
 * clients calling play and pause directly, and from notification buttons as intents that
 * onStartCommand routes through handleIntentAction into the media session's transport controls.
 * The session callback then calls play, pause or stopAndBroadcastStop. Audio focus changes, phone
 * calls and the becoming-noisy broadcast also act on the same player. Each change is reported to a
 * single PlaybackListener and mirrored in one ongoing notification, which needs mediaSession to
 * exist before updateNotification runs.
 */
package com.quasafen.ondaplanasantacruz.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;

import radio.player.playback.state.PlaybackState;

public class MediaPlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Callbacks fired to the one registered listener: onLoading just before the data source is
     * set, onPlayingChanged on each play or stop transition, and onReady then onStarted once the
     * stream is prepared and started.
     */
    public interface PlaybackListener {
        void onLoading();

        void onReady();

        void onPlayingChanged(boolean isPlaying);

        void onStarted();
    }

    /**
     * Hands bound clients the service instance itself, so callers in the same process invoke play,
     * pause and setListener directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Replaced on every prepareStream call and set to null on permanent focus loss and in
     * onDestroy, so readers such as isPlaying check for null first.
     */
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public final IBinder binder = new LocalBinder();
    public PlaybackListener listener;
    public MediaSessionManager mediaSessionManager;
    public MediaSessionCompat mediaSession;
    public MediaControllerCompat.TransportControls transportControls;
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;
    /**
     * True only while a call interrupted a stream that was playing; the idle call state clears it
     * and resumes playback.
     */
    public boolean pausedByCall = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both registrations happen once per service lifetime and are undone in onDestroy.
        initPhoneListener();
        registerNoisyReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Focus is requested on every start command, and the service asks to stop when it is
        // refused.
        boolean hasAudioFocus = requestAudioFocus();
        if (!hasAudioFocus) {
            stopSelf();
        }
        // A null session marks the first start command: it builds the session, starts loading the
        // stream and shows the notification in that order, because updateNotification reads the
        // session token. Later commands skip this block; for example, a tap on the notification's
        // pause button arrives here with the PAUSE action and only reaches handleIntentAction.
        if (mediaSession == null) {
            initMediaSession();
            prepareStream();
            updateNotification(PlaybackState.PLAYING);
        }
        handleIntentAction(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (listener != null) {
            listener.onPlayingChanged(true);
            listener.onReady();
            listener.onStarted();
        }
        boolean hasFocus = requestAudioFocus();
        if(!hasFocus) {
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.mediaplayer_error), Toast.LENGTH_LONG).show();
        mp.reset();
        if (listener != null) {
            listener.onPlayingChanged(false);
        }
        // Returning true keeps MediaPlayer from calling onCompletion, so a failing stream is not
        // reopened over and over; the next play() opens a new one.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null) prepareStream();
                else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (listener != null) listener.onPlayingChanged(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss releases and drops the player, and the next gain or play() builds
                // a fresh one.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                if (listener != null) listener.onPlayingChanged(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                if (listener != null) listener.onPlayingChanged(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * Every call builds a new player and reopens the stream, because pause stops the old one
     * rather than pausing it. The listener hears playing(true) before the stream is ready;
     * onPrepared follows later with onReady and onStarted.
     */
    public void play() {
        prepareStream();
        requestAudioFocus();
        if (listener != null) listener.onPlayingChanged(true);
        updateNotification(PlaybackState.PLAYING);
    }

    /**
     * Uses stop instead of pause, so the player cannot simply start again and the next play
     * prepares a fresh stream. Focus is given up and the notification flips to show a play button.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (listener != null) {
            listener.onPlayingChanged(false);
        }
        abandonAudioFocus();
        updateNotification(PlaybackState.PAUSED);
    }

    public final void initMediaSession() {
        // The manager doubles as a run-once flag, so the session and transport controls are built
        // only on the first call.
        if (mediaSessionManager != null) return;
        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaPlayer");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        // Transport controls from handleIntentAction and media buttons both land in these
        // callbacks, so every control path ends in play, pause or stopAndBroadcastStop.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                stopAndBroadcastStop();
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                play();
            }
        });
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Reports false when there is no player at all.
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Creates the low-importance channel whose id matches the one used in updateNotification; it
     * is called on every notification update from API 26 on, and creating an existing channel
     * again only updates it.
     */
    public final void createChannel() {
        Context context = getApplicationContext();
        String channelId = "media_playback_channel";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        CharSequence channelTitle = context.getString(R.string.listening);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_LOW);
        String channelDescription = context.getString(R.string.app_name);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Same id as the one passed to notify in updateNotification, so this removes that
            // notification.
            int NOTIFICATION_ID = 10051983;
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Builds a player that holds a partial wake lock while playing and reports back through this
     * service's listener methods. prepareAsync returns at once, and onPrepared or onError follows.
     * A failure in setting the source or starting preparation stops the service.
     */
    public final void prepareStream() {
        // The player it replaces is released, with its wake lock.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        mediaPlayer.reset();
        try {
            if (listener != null) listener.onLoading();
            mediaPlayer.setDataSource("http://stream.example:10985/radio");
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * The first action slot toggles with the state. PLAYING shows a pause icon backed by request
     * code 1 (the PAUSE intent), and PAUSED shows a play icon backed by code 0 (PLAY). Any other
     * state gets a pause icon with no intent. The second slot always closes through code 2 (STOP).
     * For example, after pause() the notification shows play, and tapping it sends PLAY back into
     * onStartCommand.
     */
    public final void updateNotification(PlaybackState state) {
        Context context = getApplicationContext();
        int icon;
        PendingIntent pendingIntent = null;
        // The pause label is the default for states other than PLAYING and PAUSED.
        String contentDescription = context.getString(R.string.pause);
        if (state == PlaybackState.PLAYING) {
            icon = android.R.drawable.ic_media_pause;
            pendingIntent = createActionIntent(1);
            contentDescription = context.getString(R.string.pause);
        } else if (state == PlaybackState.PAUSED) {
            icon = android.R.drawable.ic_media_play;
            pendingIntent = createActionIntent(0);
            contentDescription = context.getString(R.string.play);
        } else {
            icon = android.R.drawable.ic_media_pause;
        }
        PendingIntent closePendingIntent = createActionIntent(2);
        Intent contentIntent = new Intent(this, MainActivity.class);
        // FLAG_CANCEL_CURRENT replaces the pending intent from the previous update rather than
        // reusing it.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                0,
                contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher, options);

        String notificationChannelId = "media_playback_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setShowWhen(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_radio)
                .setLargeIcon(largeIcon)
                .setContentText(context.getString(R.string.app_name))
                .setContentTitle(context.getString(R.string.listening))
                .addAction(icon, contentDescription, pendingIntent)
                .addAction(android.R.drawable.ic_notification_clear_all, context.getString(R.string.close), closePendingIntent)
                .setContentIntent(contentPendingIntent);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Reads mediaSession, so initMediaSession must have run before any notification update.
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        mediaStyle.setShowCancelButton(true);
        // The style's cancel button sends an ACTION_STOP media button event, which reaches the
        // session's onStop.
        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
        // The compact view shows both actions: index 0 for play or pause and index 1 for close.
        mediaStyle.setShowActionsInCompactView(0, 1);
        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary_color));
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Updates reuse one notification id, so this keeps each rebuild from alerting again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            int NOTIFICATION_ID = 10051983;
            // Notifying with the same id replaces the earlier notification in place.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Holds a single listener, and setting a new one drops the old one. Null is allowed because
     * every call site checks it.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Ringing or off-hook pauses the stream, and the idle state resumes it only if a call caused
     * the pause. Example: while playing, ringing sets pausedByCall and stops the player. Off-hook
     * then finds it not playing, and the flag stays true. Idle clears the flag and calls play,
     * which reopens the stream.
     */
    public final void initPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null && pausedByCall) {
                            pausedByCall = false;
                            play();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            // Set only when the stream was playing; ringing then off-hook keeps it.
                            if (mediaPlayer.isPlaying()) pausedByCall = true;
                            pause();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Fires when audio output is about to switch to the speaker, for example when headphones are
     * unplugged, and stops playback before it becomes loud.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    public final void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    public final void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Also assigns audioManager, which abandonAudioFocus relies on, so a request must come before
     * any abandon. With no audio service, result stays 0 and the method returns false.
     */
    public final boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = 0;
        if (audioManager != null) {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.resetPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        cancelNotification();
        abandonAudioFocus();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        unregisterReceiver(noisyReceiver);
    }

    /**
     * Maps codes 0, 1 and 2 to PLAY, PAUSE and STOP intents addressed back to this service, each
     * with its own request code. Any other code yields null.
     */
    public final PendingIntent createActionIntent(int actionCode) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        PendingIntent pendingIntent = null;
        switch (actionCode) {
            case 0:
                intent.setAction("com.quasafen.ondaplanasantacruz.action.PLAY");
                pendingIntent = PendingIntent.getService(this, actionCode, intent, 0);
                break;
            case 1:
                intent.setAction("com.quasafen.ondaplanasantacruz.action.PAUSE");
                pendingIntent = PendingIntent.getService(this, actionCode, intent, 0);
                break;
            case 2:
                intent.setAction("com.quasafen.ondaplanasantacruz.action.STOP");
                pendingIntent = PendingIntent.getService(this, actionCode, intent, 0);
                break;
        }
        return pendingIntent;
    }

    /**
     * Matches actions ignoring case and forwards them to the transport controls, so notification
     * taps take the same session callback path as media buttons. Intents without an action, or
     * with an unknown one, are ignored.
     */
    public final void handleIntentAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("com.quasafen.ondaplanasantacruz.action.PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("com.quasafen.ondaplanasantacruz.action.PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("com.quasafen.ondaplanasantacruz.action.STOP")) {
            transportControls.stop();
        }
    }

    /**
     * Returns the player to idle without releasing it; the listener hears stopped even when there
     * is no player.
     */
    public final void resetPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        if (listener != null) {
            listener.onPlayingChanged(false);
        }
    }

    /**
     * The local STOP broadcast tells in-app receivers that the service is shutting down.
     */
    public final void stopAndBroadcastStop() {
        resetPlayer();
        cancelNotification();
        stopSelf();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quasafen.ondaplanasantacruz.action.STOP"));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion of the stream reconnects with a new player.
        play();
    }
}
