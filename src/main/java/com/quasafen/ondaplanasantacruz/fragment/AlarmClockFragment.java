/*
 * Lets the user pick a daily alarm time, stores it and schedules a repeating wake-up broadcast to
 * ReceiverOndaPlana. The time picker writes the chosen time in milliseconds to preferences under
 * "alarm_clock_time", then calls scheduleAlarm, which reads it back from there. scheduleAlarm and
 * cancelAlarm build matching PendingIntents, so the cancel removes the alarm that scheduleAlarm
 * set. Both also share the static alarmManager, which only scheduleAlarm assigns.
 */
package com.quasafen.ondaplanasantacruz.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import common.tools.storage.preferences.PreferencesHelper;

import com.google.android.material.snackbar.Snackbar;
import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.ReceiverOndaPlana;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmClockFragment extends Fragment {

  /**
   * Static so the static scheduleAlarm can set it without a fragment instance. It stays null until
   * scheduleAlarm has run in this process, and until then cancelAlarm skips the system cancel.
   */
  public static AlarmManager alarmManager;
  public EditText alarmTimeText;

  /**
   * Cancels an alarm.
   */
  public final void cancelAlarm(Context context) {
    Intent receiverIntent = new Intent(context, ReceiverOndaPlana.class);
    // Same receiver class and request code 1394 as in scheduleAlarm, so this resolves to the
    // PendingIntent already registered and cancel can match it.
    PendingIntent broadcast = PendingIntent.getBroadcast(context, 1394, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    if (alarmManager != null) {
      alarmManager.cancel(broadcast);
    }
    if (alarmTimeText != null) {
      alarmTimeText.setText("");
    }
    Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.alarm_clock_cancel), Snackbar.LENGTH_LONG).show();
    // Clears the stored time that onCreateView displays and that scheduleAlarm reads.
    PreferencesHelper.remove(context, "alarm_clock_time");
  }

  /**
   * Format Alarm Time.
   */
  public final String formatAlarmTime(Long alarmTime) {
    SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getTimeFormat(getActivity());
    // Zero means no alarm is stored and gives empty text. The result follows the device's 12- or
    // 24-hour setting. Unboxing a null argument throws NullPointerException.
    return  alarmTime != 0 ? simpleDateFormat.format(alarmTime) : "";
  }


  /**
   * Sets alarm, restarts alarm clock
   */
  public static void scheduleAlarm(Context context) {
    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent receiverIntent = new Intent(context, ReceiverOndaPlana.class);
    PendingIntent broadcast = PendingIntent.getBroadcast(context, 1394, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    //Retrieve the stored alarm time
    long alarmTime = PreferencesHelper.getLong(context, "alarm_clock_time");
    // Only a positive stored time schedules anything; otherwise the method sets no alarm.
    if (alarmTime > 0) {
      //if alarm time is in the past, move it forward by one interval
      if (alarmTime < Calendar.getInstance().getTimeInMillis()) {
        // Example: stored 07:00 today while it is 09:30, so the first trigger becomes 07:00
        // tomorrow. Only one day is ever added.
        alarmTime += AlarmManager.INTERVAL_DAY;
      }
      // RTC_WAKEUP wakes a sleeping device, and the inexact repeat lets the system shift delivery.
      // Scheduling again with the same PendingIntent replaces the earlier alarm.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, broadcast);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    // Captured by the listeners below and may be null if the fragment is not attached.
    final MainActivity mainActivity = (MainActivity) getActivity();

    Button cancelAlarmButton = layout.findViewById(R.id.bCancelAlarmClock);
    cancelAlarmButton.setTypeface(CommonToolsActivity.typeface);
    cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelAlarm(mainActivity);
      }
    });

    // Manual tinting applies only below API 22.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      CommonToolsActivity.tintButton(getActivity(), cancelAlarmButton, R.color.accent_color);
    }

    TextView alarmClockText = layout.findViewById(R.id.alarm_clock_text);
    alarmClockText.setTypeface(CommonToolsActivity.typeface);

    alarmTimeText = layout.findViewById(R.id.etAlarmClock);
    alarmTimeText.setTypeface(CommonToolsActivity.typeface);

    //Display custom alarm time
    alarmTimeText.setText(formatAlarmTime(PreferencesHelper.getLong(getActivity(), "alarm_clock_time")));

    alarmTimeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens at the current clock time, not at the stored alarm time.
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The final true argument makes the picker use a 24-hour view.
        TimePickerDialog alarmTimePicker = new TimePickerDialog(mainActivity, R.style.dialogStyle, new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker timePicker, int hour, int minute) {

            // Keeps today's date and the current seconds and milliseconds, and replaces only the
            // hour and minute. Example: choosing 06:15 at 22:00 stores today at 06:15, which is
            // already past, so scheduleAlarm moves the first trigger to tomorrow.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);

            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getTimeFormat(mainActivity);
            Date time = c.getTime();

            alarmTimeText.setText(formatAlarmTime(c.getTimeInMillis()));
            // The time must be saved before scheduleAlarm runs, because scheduleAlarm reads it
            // only from preferences.
            PreferencesHelper.putLong(mainActivity, "alarm_clock_time", time.getTime());

            //Display alarm set message
            Snackbar.make(requireActivity().findViewById(android.R.id.content), String.format(getString(R.string.alarm_clock_set), simpleDateFormat.format(time)), Snackbar.LENGTH_LONG).show();
            //Schedule alarm
            scheduleAlarm(mainActivity);
          }
        }, hour, minute, true);
        alarmTimePicker.setTitle(mainActivity != null ? mainActivity.getString(R.string.set_alarm_clock) : null);
        alarmTimePicker.show();
      }
    });

    return layout;
  }

}
