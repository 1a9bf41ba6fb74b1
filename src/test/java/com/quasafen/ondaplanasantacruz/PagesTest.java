/*
 * Robolectric tests of the menu's pages. The radio guide and news pages load a web page with the
 * view hidden, then run a script naming an element id and show the view once loading finishes. The
 * sleep timer page counts down, can be cancelled, ends its refresh loop when replaced and closes
 * the app on expiry. open idles after each menu click, so the fragment commit runs before its
 * views are looked up.
 */
package com.quasafen.ondaplanasantacruz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;
import com.quasafen.ondaplanasantacruz.fragment.TimerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    MainActivity activity;

    @Before
    public void launch() {
        activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
    }

    View open(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Phone.idle(0);
        return activity.findViewById(R.id.container);
    }

    String snackbar() {
        Phone.idle(0);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void guideAndNewsShowTheirPageOnceTheScriptHasRun() {
        String[][] pages = {{"https://www.radio-station.example/parrilla", "header"},
                {"https://www.town-council.example/ayuntamiento/gobierno-municipal/actualidad-municipal", "footer-2"}};
        for (int i = 0; i < 2; i++) {
            WebView webView = open(i == 0 ? R.id.radio_guide : R.id.news).findViewById(R.id.webview);
            assertEquals(pages[i][0], shadowOf(webView).getLastLoadedUrl());
            // The view stays hidden until the page finishes, so the page is never shown before its
            // script runs.
            assertEquals(View.GONE, webView.getVisibility());
            // onPageFinished is called by hand to drive the page's finish step.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, pages[i][0]);
            assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
            assertTrue(shadowOf(webView).getLastLoadedUrl().contains(pages[i][1]));
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    @Test
    public void sleepTimerCountsDownAndClosesTheApp() {
        View page = open(R.id.timer);
        TextView remaining = page.findViewById(R.id.tvRemainingTime);
        page.findViewById(R.id.bTimer30).performClick();
        assertEquals(activity.getString(R.string.timer_set, 30), snackbar());
        Phone.idle(90_000);
        assertEquals(View.VISIBLE, remaining.getVisibility());
        assertEquals(activity.getString(R.string.remaining_time, 28, 29), remaining.getText().toString());
        page.findViewById(R.id.bCancelTimer).performClick();
        assertEquals(View.GONE, remaining.getVisibility());
        // Idling past the full 30 minutes shows that cancelling removed the pending expiry.
        Phone.idle(31 * 60_000);
        assertFalse("cancelled: nothing expires", activity.isFinishing());

        TimerFragment timer = (TimerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        open(R.id.news);
        // The replaced fragment's handler holding no tickRunnable shows its loop was removed when
        // the page was left.
        assertFalse("the refresh loop ends with the page", timer.handler.hasCallbacks(timer.tickRunnable));
        page = open(R.id.timer);
        page.findViewById(R.id.bTimer15).performClick();
        Phone.idle(15 * 60_000);
        // Expiry finishes the activity and shows the timer_expired toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.timer_expired), ShadowToast.getTextOfLatestToast());
    }
}
