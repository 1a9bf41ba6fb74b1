/*
 * Each test launches MainActivity and drives one library feature through the UI or a static call:
 * the cookies notice, the rating prompt, the help mail, the about page and data reset. Within one
 * test, state carries from launch to launch in the default preferences, which PreferenceUtils
 * reads and writes. Started activities queue in the application shadow, where clickLink and the
 * rating test take them one at a time. Clicks are followed by Phone.idle(0) before any stored
 * state is checked.
 */
package com.quasafen.toolslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quasafen.ondaplanasantacruz.Phone;
import com.quasafen.ondaplanasantacruz.R;
import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;
import com.quasafen.toolslibrary.fragment.RateDialogFragment;
import com.quasafen.toolslibrary.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The maker's library jobs, as MainActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsLibraryTest {
    /**
     * The address that both the rating dialog's positive button and the about page's "rate it"
     * link must open; its id matches the app's package.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.quasafen.ondaplanasantacruz";

    /**
     * Gives a new MainActivity on every call, so the notice and the rating check run again at each
     * launch, as the tests rely on.
     */
    static MainActivity launch() {
        return Phone.launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Clicks the link on the given words and returns the address that it opens. */
    static String clickLink(TextView view, String words) {
        // The cast needs the text to carry spans; plain text would throw ClassCastException.
        Spanned text = (Spanned) view.getText();
        // The words must be present: their first index is the point passed to getSpans, and the
        // first span covering it is clicked.
        int start = text.toString().indexOf(words);
        text.getSpans(start, start, ClickableSpan.class)[0].onClick(view);
        // The link's click is recorded as a started activity, and getNextStartedActivity also
        // removes it from the queue, so each click is read once.
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        return browse.getDataString();
    }

    @Test
    public void cookiesNoticeShowsUntilAgreed() {
        MainActivity activity = launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The first launch must show the notice, found as the latest dialog that the shadow
        // recorded.
        assertEquals(activity.getString(R.string.cookies_text_title), shadowOf(notice).getTitle().toString());
        TextView message = notice.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cookies_text_url), clickLink(message, activity.getString(R.string.cookies_text_clickable)));
        // The neutral button is the one that must store the agreement.
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle(0);
        // The default of true makes an unset key fail this check, so only a stored false passes.
        assertFalse(PreferenceUtils.getBoolean(activity, "isFirstRun", true));

        // Without clearing the shadow's record, getLatestAlertDialog would still return the first
        // notice and the null check below could not pass.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Returns the dialog of the activity's RateDialogFragment, or null when the activity added
     * none.
     */
    static AlertDialog rateDialog(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RateDialogFragment) return (AlertDialog) ((RateDialogFragment) fragment).getDialog();
        }
        return null;
    }

    @Test
    public void ratePromptComesAfterADayAndStopsOnceRatedOrRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // The message documents why the first launch shows no dialog: it only stores the time.
        assertNull("the first start only stores the time", rateDialog(launch()));
        // A positive value proves that the launch wrote the prompt time.
        assertTrue(PreferenceUtils.getLong(context, "last_prompt_rater") > 0);
        // buttons[i] pairs with disables[i]: neutral must leave the rater enabled, while positive
        // and negative must disable it.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        boolean[] disables = {false, true, true};
        for (int i = 0; i < 3; i++) {
            PreferenceUtils.setBoolean(context, "disabled_rater", false);
            // Each round re-enables the rater and backdates the last prompt by 25 * 3,600,000 ms,
            // which is 25 hours, one more than a day, so the next launch must show the dialog.
            PreferenceUtils.setLong(context, "last_prompt_rater", System.currentTimeMillis() - 25 * 3600_000L);
            rateDialog(launch()).getButton(buttons[i]).performClick();
            Phone.idle(0);
            assertEquals(disables[i], PreferenceUtils.getBoolean(context, "disabled_rater"));
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only the positive button (i == 1) may start an activity, and it must be the store
            // page; for the other buttons the queue must be empty, giving null.
            assertEquals("rating opens the store page", i == 1 ? STORE : null, opened == null ? null : opened.getDataString());
        }
        // The time is backdated again, while disabled_rater is still true from the last (negative)
        // round, so only the disable flag can keep the dialog away.
        PreferenceUtils.setLong(context, "last_prompt_rater", System.currentTimeMillis() - 25 * 3600_000L);
        assertNull("disabled for good", rateDialog(launch()));
    }

    @Test
    public void helpPageWritesAnEMail() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.help);
        Phone.idle(0);
        assertEquals(activity.getString(R.string.help_text), ((TextView) activity.findViewById(R.id.tvHelp)).getText().toString());
        activity.findViewById(R.id.bSendMail).performClick();
        // The send button starts an intent that wraps the mail intent under EXTRA_INTENT, as a
        // chooser does, so the mail fields are read from the inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on Local Radio", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // second click takes the no-mail-app path and must show the snackbar.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.bSendMail).performClick();
        Phone.idle(0);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.email_app_not_installed), snackbar.getText().toString());
    }

    @Test
    public void aboutPageShowsVersionAndLinks() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        Phone.idle(0);
        TextView about = activity.findViewById(R.id.tvAbout);
        // The expected prefix is fixed text, so a change to the build's version name must be
        // matched here.
        assertTrue(about.getText().toString().startsWith("Version 1.0-1.0\n© 2026."));
        assertTrue(about.getText().toString().endsWith("If you like Local Radio, please rate it."));
        // Both links are found by their visible words, so rewording the about text breaks the
        // lookup.
        assertEquals(activity.getString(R.string.googleplay_publisher_url), clickLink(about, "more apps"));
        assertEquals(STORE, clickLink(about, "rate it"));
    }

    @Test
    public void resetDataClearsWhatItsTypeSaysWithTheStoragePermission() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pictures = CommonToolsActivity.getPicturesFile("radio");
        File external = CommonToolsActivity.getExternalFile("radio");
        // Round 0 is a factory reset with the permission, round 1 removes images with it, and
        // round 2 is a factory reset without it.
        String[] types = {"factory_reset", "remove_images", "factory_reset"};
        for (int i = 0; i < 3; i++) {
            // The folders are rebuilt every round; mkdirs gives false when a folder already
            // exists, so a round that failed to delete them fails here in the next round.
            assertTrue(pictures.mkdirs() && new File(pictures, "a.png").createNewFile() && external.mkdirs());
            // A stored true here is the marker that shows whether resetData cleared the
            // preferences.
            PreferenceUtils.setBoolean(context, "disabled_rater", true);
            if (i == 2) shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            else shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            CommonToolsActivity.resetData(context, types[i], "radio", "radio");
            // Expected values: false in round 0 (cleared), true in round 1 (kept), false in round
            // 2 (cleared even without the permission).
            assertEquals("preferences kept by remove_images only", i == 1, PreferenceUtils.getBoolean(context, "disabled_rater"));
            // Both folders must be gone after rounds 0 and 1 and both still present after round 2,
            // when the permission is denied.
            assertEquals("folders deleted with the permission only", i == 2, pictures.exists() && external.exists());
        }
    }
}
