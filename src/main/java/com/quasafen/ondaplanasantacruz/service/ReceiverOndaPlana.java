/*
 * Handles two broadcasts: after a boot it has AlarmClockFragment schedule the stored alarm again,
 * and any other broadcast it receives, the alarm firing, enqueues AlarmServiceOndaPlana work whose
 * intent targets MainActivity.
 */
package com.quasafen.ondaplanasantacruz.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.fragment.AlarmClockFragment;

/**
 * Receives the alarm clock's daily broadcast, which wakes the app up to the radio, and the end of
 * a boot, after which the stored alarm is scheduled again.
 */
public class ReceiverOndaPlana extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmClockFragment.scheduleAlarm(context);
        } else {
            // The work is queued rather than the activity started here; AlarmClockTest shows the
            // job then starts MainActivity with FLAG_ACTIVITY_NEW_TASK.
            AlarmServiceOndaPlana.enqueue(context, new Intent(context, MainActivity.class));
        }
    }
}
