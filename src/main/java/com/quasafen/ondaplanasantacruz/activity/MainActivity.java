/*
 * Hosts the app's pages in one container and drives radio playback through MediaPlayerService.
 * onCreate binds to the service without creating it, so mediaPlayerService stays null until the
 * first togglePlayback starts the service and the connection hands back its binder. While bound,
 * the service calls the PlaybackListener methods, which reach the home screen only when it is the
 * fragment in the container. Menu items replace that fragment and count page changes for
 * interstitials. A local STOP broadcast or the sleep timer's exitApp closes the activity, and
 * onDestroy undoes the receiver and the binding.
 */
package com.quasafen.ondaplanasantacruz.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.fragment.AlarmClockFragment;
import com.quasafen.ondaplanasantacruz.fragment.MainFragment;
import com.quasafen.ondaplanasantacruz.fragment.NewsFragment;
import com.quasafen.ondaplanasantacruz.fragment.RadioGuideFragment;
import com.quasafen.ondaplanasantacruz.fragment.TimerFragment;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;
import com.quasafen.toolslibrary.fragment.AuxInfoFragment;
import com.quasafen.toolslibrary.fragment.RateDialogFragment;
import com.quasafen.toolslibrary.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app's one activity: the toolbar and its menu, the home screen and the pages the menu opens,
 * and playback through MediaPlayerService, whose listener it is while bound.
 */
public class MainActivity extends CommonToolsActivity implements MediaPlayerService.PlaybackListener {

    /**
     * Null until the service exists: it is bound without auto-create, so only the first play,
     * which starts it, brings it.
     */
    public MediaPlayerService mediaPlayerService;
    /**
     * Set in onCreate; isCastConnected and stopPlayback dereference it, so they must not run
     * before onCreate.
     */
    public CastContext castContext;
    /**
     * Pages opened from the menu; loadAd loads an interstitial on every third.
     */
    public int screenChanges;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the in-process LocalBinder; registering as listener here is
            // what routes onLoading, onReady, onStarted and onPlayingChanged to this activity.
            mediaPlayerService = ((MediaPlayerService.LocalBinder) binder).getService();
            mediaPlayerService.setListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next togglePlayback start the service again instead
            // of calling into a gone one.
            mediaPlayerService = null;
        }
    };

    /**
     * The notification's close action stops the service, which broadcasts the same action.
     */
    public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        // Must come before anything that calls isCastConnected or stopPlayback.
        castContext = CastContext.getSharedInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                new IntentFilter("com.quasafen.ondaplanasantacruz.action.STOP"));
        // Flag 0, without BIND_AUTO_CREATE: the binding connects only once a start creates the
        // service, so launching the app never starts a stream on its own.
        bindService(new Intent(this, MediaPlayerService.class), serviceConnection, 0);
        showScreen(new MainFragment());

        // With no stored value the default true applies, so the cookies dialog shows until
        // isFirstRun is stored as false.
        if (PreferenceUtils.getBoolean(this, "isFirstRun", true)) {
            showCookiesDialog(R.style.dialogStyle);
        }
        RateDialogFragment.show(this, getSupportFragmentManager(), R.style.dialogStyle, getString(R.string.app_name));
        // The permission list and the request code list are paired by index, RECORD_AUDIO with
        // code 1; MainActivityTest shows that a second launch after the grant asks nothing.
        requestPermissions(new ArrayList<>(Collections.singletonList(Manifest.permission.RECORD_AUDIO)),
                new ArrayList<>(Collections.singletonList(1)));
        // Covers a cold start by the alarm; onNewIntent covers an activity that is already
        // running.
        playIfLaunched(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent rather than the one that first created the
        // activity.
        setIntent(intent);
        playIfLaunched(intent);
    }

    /**
     * The alarm clock's job starts this activity with the LAUNCH extra: wake up to the radio.
     */
    public void playIfLaunched(Intent intent) {
        boolean launched = intent.getBooleanExtra("com.quasafen.ondaplanasantacruz.action.LAUNCH", false);
        // An alarm never pauses a stream that is already playing; with no service yet,
        // togglePlayback starts one.
        if (launched && (mediaPlayerService == null || !mediaPlayerService.isPlaying())) {
            togglePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first, so a STOP arriving during teardown no longer calls finish; the
        // unbind pairs with bindService in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment screen;
        if (id == android.R.id.home) {
            // Up on the home screen does nothing but still returns true, and it does not count
            // toward screenChanges.
            if (getHomeScreen() == null) showScreen(new MainFragment());
            return true;
        } else if (id == R.id.radio_guide) {
            screen = new RadioGuideFragment();
        } else if (id == R.id.news) {
            screen = new NewsFragment();
        } else if (id == R.id.timer) {
            screen = new TimerFragment();
        } else if (id == R.id.alarm_clock) {
            screen = new AlarmClockFragment();
        } else if (id == R.id.help) {
            screen = AuxInfoFragment.newInstance("help");
        } else if (id == R.id.about) {
            screen = AuxInfoFragment.newInstance("about");
        } else {
            // Unhandled items go to the superclass and do not count as page changes.
            return super.onOptionsItemSelected(item);
        }
        showScreen(screen);
        // The pre-increment passes 1 for the first page and 3 for the third; MainActivityTest
        // shows the third page is the one that loads and shows an interstitial.
        loadAd(getString(R.string.interstitial_ad_unit_id), ++screenChanges);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from any other page returns home. Only on the home screen does the superclass's
        // handling run, which MainActivityTest shows closes the app on a second press within about
        // 3 s.
        if (getHomeScreen() == null) {
            showScreen(new MainFragment());
        } else {
            handleBackPress();
        }
    }

    public void showScreen(Fragment screen) {
        // Replace without addToBackStack, so pages never stack and onBackPressed alone decides
        // back. commit is asynchronous, so getHomeScreen sees the new fragment only after the main
        // thread runs the transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }

    /**
     * The home screen while it is shown, else null.
     */
    public MainFragment getHomeScreen() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.container);
        // instanceof is false for null, so an empty container also yields null.
        return screen instanceof MainFragment ? (MainFragment) screen : null;
    }

    public MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    /**
     * The first call starts the service, which prepares the stream and plays; later calls pause
     * or play.
     */
    public void togglePlayback() {
        // Only starts the service; the waiting binding from onCreate then connects and fills
        // mediaPlayerService.
        if (mediaPlayerService == null) {
            startService(new Intent(this, MediaPlayerService.class));
        } else if (mediaPlayerService.isPlaying()) {
            mediaPlayerService.pause();
        } else {
            mediaPlayerService.play();
        }
    }

    public boolean isCastConnected() {
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        // With nothing being cast the session is null, which reads as not connected.
        return castSession != null && castSession.isConnected();
    }

    public void stopPlayback() {
        // true also stops playback on the cast receiver. The home screen is told playback stopped
        // right away, without any service callback.
        castContext.getSessionManager().endCurrentSession(true);
        onPlayingChanged(false);
    }

    /**
     * The sleep timer's expiry: stops playback for good and closes the app.
     */
    public void exitApp() {
        if (mediaPlayerService != null) {
            // With no service there is nothing to stop, and finish alone closes the app.
            mediaPlayerService.stopAndBroadcastStop();
        }
        finish();
    }

    @Override
    public void onLoading() {
        // Each listener method reaches the home screen only while it is shown; an event that
        // arrives while another page is up is dropped, not queued.
        MainFragment homeScreen = getHomeScreen();
        if (homeScreen != null) homeScreen.showProgress();
    }

    @Override
    public void onReady() {
        MainFragment homeScreen = getHomeScreen();
        if (homeScreen != null) homeScreen.dismissProgress();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        MainFragment homeScreen = getHomeScreen();
        if (homeScreen != null) homeScreen.updatePlayState(isPlaying);
    }

    @Override
    public void onStarted() {
        MainFragment homeScreen = getHomeScreen();
        if (homeScreen != null) homeScreen.attachVisualizer();
    }
}
