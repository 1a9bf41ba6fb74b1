/*
 * Robolectric tests of the alarm clock from end to end. Setting a time in the page's picker is
 * checked to store it, show it and schedule a daily waking alarm. The alarm firing is then
 * followed through the receiver, the job and a relaunch of MainActivity until the stream plays. A
 * second test sends boot broadcasts and checks that only a stored time is scheduled again. Phone
 * supplies the launch, the service start and the looper idling that each step waits on.
 */
package com.quasafen.ondaplanasantacruz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.service.AlarmServiceOndaPlana;
import com.quasafen.ondaplanasantacruz.service.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import common.tools.storage.preferences.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    @Test
    public void alarmWakesTheAppUpToTheRadio() throws Exception {
        MainActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.alarm_clock);
        // Fragment commits are asynchronous; idling runs the commit so the page's views exist.
        Phone.idle(0);
        EditText field = activity.findViewById(R.id.etAlarmClock);
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar earlier = Calendar.getInstance();
        // A minute in the past forces the branch that moves the alarm to the next day.
        earlier.add(Calendar.MINUTE, -1);
        picker.updateTime(earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);

        long stored = PreferencesHelper.getLong(activity, "alarm_clock_time");
        String time = DateFormat.getTimeFormat(activity).format(stored);
        assertEquals(time, field.getText().toString());
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.alarm_clock_set, time), snackbar.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).getNextScheduledAlarm();
        assertEquals("wakes a sleeping phone", AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // For example, at 10:00 the picker gets 9:59, stored holds today's 9:59, and the trigger
        // is tomorrow's 9:59, exactly one INTERVAL_DAY later.
        assertEquals("a passed time rings tomorrow", stored + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs());

        // The alarm rings: the receiver enqueues the job, which starts the app, which plays.
        alarm.operation.send();
        // Firing the operation reaches ReceiverOndaPlana, whose enqueue registers the job checked
        // below.
        Phone.idle(0);
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AlarmServiceOndaPlana.class.getName(),
                jobs.getPendingJob(7).getService().getClassName());
        // onHandleWork is called directly to do what the scheduled job does.
        Robolectric.buildService(AlarmServiceOndaPlana.class).create().get()
                .onHandleWork(new Intent(activity, MainActivity.class));
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Started from a service context, the launch needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Delivered to the running activity, so onNewIntent and playIfLaunched ask for a start,
        // which runStarts then carries out.
        Phone.controller.newIntent(launch);
        MediaPlayerService service = Phone.runStarts();
        // Idling 1000 ms passes the 500 ms preparation that Phone gives the stream.
        Phone.idle(1000);
        assertTrue(service.isPlaying());

        activity.findViewById(R.id.bCancelAlarmClock).performClick();
        // Cancelling clears the scheduled alarm, the field and the stored time together.
        assertNull(alarms(activity).getNextScheduledAlarm());
        assertEquals("", field.getText().toString());
        assertEquals(0, PreferencesHelper.getLong(activity, "alarm_clock_time"));
    }

    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootSchedulesAgainOnlyAStoredTime() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle(0);
        // With no stored time, the boot schedules nothing.
        assertNull(alarms(context).getNextScheduledAlarm());

        long time = System.currentTimeMillis() + 60_000;
        PreferencesHelper.putLong(context, "alarm_clock_time", time);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle(0);
        // A future stored time is scheduled as it is, with no day added.
        assertEquals(time, alarms(context).getNextScheduledAlarm().getTriggerAtMs());
    }
}
