/*
 * Runs a sleep timer of 15, 30, 45 or 60 minutes that exits the app when it ends. startTimer runs
 * a CountDownTimer whose ticks split the time left into the remainingMinutes and remainingSeconds
 * fields. Separately, tickRunnable redraws those fields every 500 ms on the main thread while the
 * view exists. On finish, the listener set in onCreateView calls exitApp and shows a toast, and
 * cancelTimer then hides the countdown text.
 */
package com.quasafen.ondaplanasantacruz.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;

public class TimerFragment extends Fragment {

  public TextView remainingTimeView;
  /**
   * Null until the first startTimer, and not set back to null by cancelTimer.
   */
  public CountDownTimer countDownTimer;
  /**
   * Written by onTick and read by updateRemainingTime.
   */
  public long remainingMinutes;
  /**
   * After the first tick, holds only the seconds part, from 0 to 59.
   */
  public long remainingSeconds;
  /**
   * Bound to the main looper, so tickRunnable touches views on the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public TimerExpiredListener timerExpiredListener = null;

  /**
   * Re-posts itself every 500 ms from onCreateView until onDestroyView removes it. Only the view
   * update is skipped while detached.
   */
  public final Runnable tickRunnable = new Runnable() {
    @Override
    public void run() {
      if (isAdded()) {
        updateRemainingTime();
      }
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Starts timer
   *
   * @param minutes length of the countdown in minutes
   */
  public final void startTimer(int minutes) {
    // Cancelling first ensures only one countdown runs, so a second button press replaces the
    // first.
    cancelTimer();
    // Until the first tick, this holds the full length in milliseconds, for example 15 gives
    // 900000. The int product still fits for 60, which gives 3600000.
    remainingSeconds = minutes * 60 * 1000;
    Snackbar.make(requireActivity().findViewById(android.R.id.content), String.format(getString(R.string.timer_set), minutes), Snackbar.LENGTH_LONG).show();
    // The countdown length is that millisecond value, with a tick every 500 ms.
    countDownTimer = new CountDownTimer(remainingSeconds, 500) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Example: 899600 ms becomes 899 s, split into 14 minutes and 59 seconds. The division
        // truncates.
        int totalSeconds = (int) (millisUntilFinished / 1000);
        remainingSeconds = totalSeconds % 60;
        remainingMinutes = totalSeconds / 60;
        updateRemainingTime();
      }

      @Override
      public void onFinish() {
        // Zero stops updateRemainingTime from redrawing before cancelTimer hides the view.
        remainingSeconds = 0;
        onTimerFinished();
      }
    }.start();
  }

  /**
   * Disables the timer
   */
  public void cancelTimer() {
    // The fields are reset only if a timer exists. The view is hidden whenever the fragment is
    // added, even if no timer ran.
    if (countDownTimer != null) {
      countDownTimer.cancel();
      remainingMinutes = 0;
      remainingSeconds = 0;
    }
    if (isAdded()) {
      remainingTimeView.setVisibility(View.GONE);
    }
  }

  /**
   * Interface definition for callbacks to be invoked when remaining timer (sleep) reaches zero.
   */
  public interface TimerExpiredListener {
    void onExpired();
  }

  public final void setTimerExpiredListener(TimerExpiredListener timerExpiredListener) {
    this.timerExpiredListener = timerExpiredListener;
  }

  /**
   * The listener runs before cancelTimer hides the countdown text.
   */
  public final void onTimerFinished() {
    if (this.timerExpiredListener != null) {
      timerExpiredListener.onExpired();
    }
    cancelTimer();
  }

  public final void updateRemainingTime() {
    if (isAdded()) {
      // When the seconds part is zero, the text is left unchanged. For example, 840 s left gives
      // 14 minutes and 0 seconds, so the previous text stays.
      if (remainingSeconds > 0) {
        remainingTimeView.setVisibility(View.VISIBLE);
        remainingTimeView.setText(String.format(requireContext().getString(R.string.remaining_time), remainingMinutes, remainingSeconds));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_timer, container, false);

    TextView setTimerText = layout.findViewById(R.id.setting_timer_text);
    setTimerText.setTypeface(CommonToolsActivity.typeface);

    final MainActivity mainActivity = (MainActivity) getActivity();

    // Set again on each view creation and captures the current activity.
    setTimerExpiredListener(new TimerExpiredListener() {
      @Override
      public void onExpired() {
        if (mainActivity != null) {
          mainActivity.exitApp();
        }
        Toast.makeText(mainActivity, mainActivity.getString(R.string.timer_expired), Toast.LENGTH_LONG).show();
      }
    });

    Button timer15 = layout.findViewById(R.id.bTimer15);
    timer15.setTypeface(CommonToolsActivity.typeface);
    timer15.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTimer(15);
      }
    });

    Button timer30 = layout.findViewById(R.id.bTimer30);
    timer30.setTypeface(CommonToolsActivity.typeface);
    timer30.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTimer(30);
      }
    });

    Button timer45 = layout.findViewById(R.id.bTimer45);
    timer45.setTypeface(CommonToolsActivity.typeface);
    timer45.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTimer(45);
      }
    });

    Button timer60 = layout.findViewById(R.id.bTimer60);
    timer60.setTypeface(CommonToolsActivity.typeface);
    timer60.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startTimer(60);
      }
    });

    remainingTimeView = layout.findViewById(R.id.tvRemainingTime);
    remainingTimeView.setTypeface(CommonToolsActivity.typeface);

    // Starts the redraw loop at once; onDestroyView removes it.
    handler.postDelayed(tickRunnable, 0);

    Button cancelTimer = layout.findViewById(R.id.bCancelTimer);
    cancelTimer.setTypeface(CommonToolsActivity.typeface);
    cancelTimer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelTimer();
      }
    });


    // Manual tinting applies only below API 22, to all five buttons.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      CommonToolsActivity.tintButton(getActivity(), timer15, R.color.accent_color);
      CommonToolsActivity.tintButton(getActivity(), timer30, R.color.accent_color);
      CommonToolsActivity.tintButton(getActivity(), timer45, R.color.accent_color);
      CommonToolsActivity.tintButton(getActivity(), timer60, R.color.accent_color);
      CommonToolsActivity.tintButton(getActivity(), cancelTimer, R.color.accent_color);
    }

    return layout;
  }

  @Override
  public void onDestroyView() {
    // Ends the refresh loop that onCreateView started, so a new view does not add a second one.
    handler.removeCallbacks(tickRunnable);
    super.onDestroyView();
  }

}
