/*
 * Groups helpers that screens of the app call: tinting drawables and buttons with color resources,
 * finding and deleting app folders on external storage, checking and requesting runtime
 * permissions, press-back-twice to exit, toolbar setup, interstitial ads, a compose-email intent
 * and a cookies consent dialog. resetData connects the file helpers. It resolves the Pictures and
 * external folders, checks that they exist and passes them to deleteRecursively. deleteRecursively
 * does nothing unless write-storage permission is granted. loadAd and showInterstitial share the
 * static interstitial field: loadAd replaces it, and its listener calls showInterstitial once
 * loading finishes.
 */
package com.quasafen.toolslibrary.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.snackbar.Snackbar;
import com.quasafen.toolslibrary.R;
import com.quasafen.toolslibrary.utils.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CommonToolsActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it, and the fragments read it through getTypeface. It holds
     * null until something assigns it.
     */
    public static Typeface typeface;
    /**
     * True for 3000 ms after a first back press. handleBackPress sets it and a delayed task clears
     * it.
     */
    public boolean backPressed;
    /**
     * Static and holds the ad most recently created by loadAd. Each call whose counter passes the
     * modulo check replaces it.
     */
    public static InterstitialAd interstitial;

    /**
     * color is a color resource id, resolved through the context. SRC_ATOP paints the color only
     * over the drawable's existing pixels, so its transparent areas stay transparent. A null
     * drawable is ignored.
     */
    public static void tintDrawable(Context context, Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Replaces the button's whole background with a flat color from the resource id. A null button
     * is ignored.
     */
    public static void tintButton(Context context, Button button, int color) {
        if (button != null) {
            button.setBackgroundColor(ContextCompat.getColor(context, color));
        }
    }

    /**
     * Does nothing unless WRITE_EXTERNAL_STORAGE is granted. For a directory, it deletes each
     * entry directly inside it by name and then the folder itself. A plain file is deleted
     * directly. The boolean results of File.delete are discarded.
     */
    public static void deleteRecursively(Context context, File folder) {
        if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (folder.isDirectory()) {
                // A null listing, which File.list returns on an I/O error, becomes a
                // NullPointerException here rather than an empty loop.
                for (String children : Objects.requireNonNull(folder.list())) {
                    new File(folder, children).delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * Only builds the path; nothing is created on disk. Example: folder "Shots" gives "<public
     * Pictures dir>/Shots".
     */
    public static File getPicturesFile(String folder) {
        String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
                + folder;
        return new File(storage);
    }

    /**
     * Same as getPicturesFile, but rooted at the top of external storage instead of the Pictures
     * directory.
     */
    public static File getExternalFile(String folder) {
        String storage = Environment.getExternalStorageDirectory().toString() + File.separator + folder;
        return new File(storage);
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    /**
     * Returns false both when the permission was denied and when it was never requested.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * type selects the action. "factory_reset" clears every preference and then deletes both
     * folders. "remove_images" deletes the same two folders and keeps preferences. Any other value
     * does nothing, and a null type throws, because switching on a String calls hashCode.
     */
    public static void resetData(Context context, String type, String imagesFolder, String externalFolder) {
        File picturesDir, externalDir;
        switch (type) {
            case "factory_reset":
                PreferenceUtils.clearAll(context);
                picturesDir = getPicturesFile(imagesFolder);
                // The exists check skips deletion for a folder that was never created.
                // deleteRecursively itself does no such check.
                if (picturesDir.exists()) {
                    deleteRecursively(context, picturesDir);
                }
                externalDir = getExternalFile(externalFolder);
                if (externalDir.exists()) {
                    deleteRecursively(context, externalDir);
                }
                break;
            case "remove_images":
                picturesDir = getPicturesFile(imagesFolder);
                if (picturesDir.exists()) {
                    deleteRecursively(context, picturesDir);
                }
                externalDir = getExternalFile(externalFolder);
                if (externalDir.exists()) {
                    deleteRecursively(context, externalDir);
                }
                break;
        }
    }

    /**
     * ids runs parallel to permissions and must have at least as many entries. Android holds one
     * pending request at a time, so the missing permissions go in one request, under the id of
     * the first of them.
     */
    public void requestPermissions(ArrayList<String> permissions, ArrayList<Integer> ids) {
        ArrayList<String> missing = new ArrayList<>();
        // Example: permissions [CAMERA, STORAGE] with ids [1, 2], where only STORAGE is missing,
        // gives one request for STORAGE under id 2.
        int requestId = 0;
        for (int i = 0; i < permissions.size(); i++) {
            String perm = permissions.get(i);
            int id = ids.get(i);
            if (!hasPermission(this, perm)) {
                // Only the first missing permission sets requestId. Later ones join the same
                // request without changing it.
                if (missing.isEmpty()) requestId = id;
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestId);
        }
    }

    /**
     * A first press shows a hint and arms the flag. A second press while the flag is set finishes
     * the activity. Once the delay clears the flag, the next press counts as a first press again.
     */
    public void handleBackPress() {
        if (backPressed) {
            finish();
            return;
        }
        backPressed = true;
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.double_back), Snackbar.LENGTH_LONG).show();

        // Set flag to false after 3 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressed = false;
            }
        }, 3000);
    }

    public final List<String> getDevicesList() {
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on it
        // throws.
        return Arrays.asList(getResources().getStringArray(R.array.devices_test_array));
    }

    /**
     * The current content view must contain a Toolbar with id toolbar, so call this after
     * setContentView.
     */
    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Show the Up button in the action bar.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Loads only when counter is a multiple of 3. For example, 0, 3 and 6 load, while 1, 2 and 4
     * return at once. Negative multiples such as -3 also pass, since -3 % 3 == 0.
     */
    public void loadAd(String unitId, int counter) {
        if (counter % 3 == 0) {
            // In each 3rd round, load interstitial ad
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(unitId);
            RequestConfiguration.Builder requestConfBuilder = new RequestConfiguration.Builder();
            // The test device ids come from a string-array resource and are set on MobileAds
            // globally, before the request is built.
            requestConfBuilder.setTestDeviceIds(getDevicesList());
            MobileAds.setRequestConfiguration(requestConfBuilder.build());
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
            // The listener shows the ad as soon as it loads, so the ad appears right after
            // loading.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    showInterstitial();
                }
            });
        }
    }

    /**
     * ACTION_SENDTO with "mailto:" data limits the handlers to email apps. The subject is
     * email_subject, a space, then app_name. v anchors the Snackbar shown when no app can handle
     * the intent.
     */
    public void sendMail(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getString(R.string.email_address)
        });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject) + " " +
                getString(R.string.app_name));
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.email_send)));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(v, getString(R.string.email_app_not_installed), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The link text must occur inside the message, and only its first occurrence becomes
     * clickable. The span covers indexOf(link) up to indexOf(link) plus its length.
     */
    public void showCookiesDialog(int themeResId) {
        String message = getString(R.string.cookies_text);
        String link = getString(R.string.cookies_text_clickable);
        String positiveButtonText = getString(R.string.cookies_text_agree);

        //Create a new SpannableString from the text
        SpannableString spannableString = new SpannableString(message);

        //Set the click listener for TextView
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent browse = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.cookies_text_url)));
                        startActivity(browse);
                    }
                },
                message.indexOf(link),
                message.indexOf(link) + link.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        //Create a dialog with special ability to link text view
        AlertDialog dialog = new AlertDialog.Builder(this, themeResId)
                .setTitle(getString(R.string.cookies_text_title))
                .setMessage(spannableString)
                .setNeutralButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this button records isFirstRun as false. Closing the dialog any
                        // other way leaves the preference unchanged.
                        PreferenceUtils.setBoolean(getApplicationContext(), "isFirstRun", false);
                    }
                })
                .show();

        //Make the textview clickable.
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Shows the ad only when one exists and has finished loading. Otherwise it returns without
     * doing anything.
     */
    public final void showInterstitial() {
        // Show the ad if it's ready
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
