/*
 * Shows the player screen, with a play/pause button, a loading dialog and an audio waveform. The
 * button and the icon in onResume read playback and cast state from MainActivity and its
 * MediaPlayerService. onCreateView stores the activity in mainActivity, so the other methods need
 * a created view before they can run. The waveform is linked to the media player's audio session
 * when playback is already running at view creation or when attachVisualizer is called. It is
 * paused, resumed and released together with the fragment.
 */
package com.quasafen.ondaplanasantacruz.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.cleveroad.audiovisualization.AudioVisualization;
import com.cleveroad.audiovisualization.DbmHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;

public class MainFragment extends Fragment {

  /**
   * Assigned in onCreateView. Until then updatePlayState, createProgressDialog and
   * attachVisualizer would act on null.
   */
  public MainActivity mainActivity;

  public AudioVisualization waveformView;
  public ProgressDialog progressDialog;

  public FloatingActionButton playPauseButton;
  public final View.OnClickListener playPauseListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      MainActivity mainActivity = (MainActivity) getActivity();
      // While a cast session is connected, the button stops playback instead of toggling it.
      if (mainActivity != null && mainActivity.isCastConnected()) {
        mainActivity.stopPlayback();
      } else {
        mainActivity.togglePlayback();
      }
    }
  };

  /**
   * Switches the icon and the accessibility description together, so a screen reader announces the
   * action that a tap performs.
   */
  public void updatePlayState(boolean isPlaying) {
    if (isPlaying) {
      playPauseButton.setImageResource(R.drawable.ic_pause);
      playPauseButton.setContentDescription(mainActivity.getString(R.string.pause));

    } else {
      playPauseButton.setImageResource(R.drawable.ic_play_arrow);
      playPauseButton.setContentDescription(mainActivity.getString(R.string.play));
    }
  }

  public final void createProgressDialog() {
    progressDialog = new ProgressDialog(mainActivity, R.style.dialogStyle);
    progressDialog.setMessage(mainActivity != null ? mainActivity.getString(R.string.loading) : null);
  }

  public void showProgress() {
    // Both checks make repeated calls harmless, and the call does nothing before
    // createProgressDialog has run.
    if (progressDialog != null && !progressDialog.isShowing())
      progressDialog.show();
  }

  public void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.cancel();
  }

  public void attachVisualizer() {
    // Needs a live service and player. The session id ties the visualizer to that player's audio
    // output.
    int audioSessionId = mainActivity.getMediaPlayerService().getMediaPlayer().getAudioSessionId();
    waveformView.linkTo(DbmHandler.Factory.newVisualizerHandler(mainActivity, audioSessionId));
    waveformView.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

    mainActivity = (MainActivity) getActivity();

    TextView appName = mainLayout.findViewById(R.id.app_name_main);
    appName.setTypeface(CommonToolsActivity.typeface);
    TextViewCompat.setAutoSizeTextTypeWithDefaults(appName, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

    TextView welcomeTextView = mainLayout.findViewById(R.id.welcome);
    welcomeTextView.setTypeface(CommonToolsActivity.typeface);

    TextView dataConsumptionTextView = mainLayout.findViewById(R.id.tvDataConsumption);
    dataConsumptionTextView.setTypeface(CommonToolsActivity.typeface);

    playPauseButton = mainLayout.findViewById(R.id.fabPlayPause);
    playPauseButton.setOnClickListener(playPauseListener);

    // Created once per view but not shown here; showProgress displays it.
    createProgressDialog();

    waveformView = (AudioVisualization) mainLayout.findViewById(R.id.waveform);

    MediaPlayerService mediaPlayerService = mainActivity.getMediaPlayerService();
    // The waveform is linked only if the stream is already playing; otherwise it stays unlinked
    // until attachVisualizer is called.
    if (mediaPlayerService != null) {
      if (mediaPlayerService.isPlaying()) {
        attachVisualizer();
      }
    }

    return mainLayout;
  }

  @Override
  public void onDestroyView() {
    // Frees the visualizer before the view goes away.
    waveformView.release();
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    waveformView.onPause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // On resume, the pause icon is shown while a cast session is connected or the stream plays.
    updatePlayState (mainActivity != null && (mainActivity.isCastConnected()
        || (mainActivity.getMediaPlayerService() != null && mainActivity.getMediaPlayerService().isPlaying())));
    // Restarts waveform rendering that onPause stopped.
    waveformView.onResume();
  }

}
