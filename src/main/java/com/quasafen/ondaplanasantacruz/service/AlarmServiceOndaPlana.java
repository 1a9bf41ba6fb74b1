/*
 * Queues a given intent as background work under job id 7, and when the work runs, adds a new-task
 * flag and a launch extra and starts that intent as an activity.
 */
package com.quasafen.ondaplanasantacruz.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class AlarmServiceOndaPlana extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, AlarmServiceOndaPlana.class, 7, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.quasafen.ondaplanasantacruz.action.LAUNCH", true);
        startActivity(intent);
    }
}
