/*
 * Decides whether to show a rate-the-app prompt and builds that prompt as an AlertDialog. The
 * static show method takes the theme and app name and checks stored preferences: a disabled flag,
 * a launch count and the last prompt time. Only when every check passes does it store the current
 * time and add a new fragment. onCreateDialog reads the theme and app name from static fields that
 * show wrote. Its buttons can open the store page, dismiss the dialog, or turn the prompt off for
 * good.
 */
package com.quasafen.toolslibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quasafen.toolslibrary.R;
import com.quasafen.toolslibrary.utils.PreferenceUtils;

public class RateDialogFragment extends DialogFragment {
    /**
     * These statics are written by show and read by onCreateDialog, so they hold the values from
     * the most recent show call.
     */
    public static int themeResId;
    public static String appName;

    public RateDialogFragment() {
    }

    public static void show(Context context, FragmentManager supportFragmentManager, int themeResId, String appName) {
        RateDialogFragment.themeResId = themeResId;
        RateDialogFragment.appName = appName;
        // Storing current time
        long now = System.currentTimeMillis();

        // Retrieve last prompt time
        long lastPromptOn = PreferenceUtils.getLong(context, "last_prompt_rater");

        // If device was never asked to rate, set initial time
        if (lastPromptOn == 0) {
            // On the first call, now is stored as the last prompt time. The check below then
            // fails, because now is not greater than now plus a day, so the earliest prompt comes
            // a day later.
            PreferenceUtils.setLong(context, "last_prompt_rater", now);
            lastPromptOn = now;
        }

        // Check if rater is disabled (rated/never rate)
        boolean disabledRater = PreferenceUtils.getBoolean(context, "disabled_rater");
        // Check number of launches
        int launches = PreferenceUtils.getInt(context, "launches");

        // Shows only when the rater is not disabled, launches is a multiple of 5 (0 included), and
        // more than a day has passed since the last prompt. launches is only read here, never
        // incremented.
        boolean displayRater = !disabledRater && (launches % 5 == 0) && (now > lastPromptOn + DateUtils.DAY_IN_MILLIS);

        // Example: the last prompt was at T, now is T plus 25 hours, the rater is not disabled and
        // launches is 10, so the dialog shows. With launches at 7, it does not.
        if(displayRater) {
            // Restarting the timer here means that any outcome that leaves the rater enabled, such
            // as "remind" or dismissing the dialog, waits at least another day.
            PreferenceUtils.setLong(context, "last_prompt_rater", System.currentTimeMillis());
            RateDialogFragment rateFrag = new RateDialogFragment();
            rateFrag.show(supportFragmentManager, null);
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // themeResId and appName come from the static fields written by show.
        return new AlertDialog.Builder(getActivity(), themeResId)
                .setTitle(R.string.rate_app)
                .setMessage(String.format(getString(R.string.rate_text_like), appName))
                .setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent rate = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.googleplay_url) +
                                                requireActivity().getPackageName()));
                                startActivity(rate);
                                // Once the user goes to the store, the rater is disabled and show
                                // never displays it again.
                                PreferenceUtils.setBoolean(getContext(),"disabled_rater", true);
                                dismiss();
                            }
                        }
                )
                .setNeutralButton(R.string.rate_remind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog. The delay before the next prompt comes from the
                        // timestamp show already stored.
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing "never" sets the same flag as rating, which stops every later
                        // prompt.
                        PreferenceUtils.setBoolean(getContext(),"disabled_rater", true);
                        dismiss();
                    }
                })
                .create();
    }
}
