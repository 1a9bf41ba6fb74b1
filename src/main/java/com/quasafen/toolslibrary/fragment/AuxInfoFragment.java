package com.quasafen.toolslibrary.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quasafen.toolslibrary.R;
import com.quasafen.toolslibrary.activity.CommonToolsActivity;

public class AuxInfoFragment extends Fragment {
    /**
     * Static, so it is shared by every instance, and the most recent newInstance call decides what
     * every later onCreateView shows.
     */
    public static String type;

    /**
     * Stores type in the static field and returns a fragment that has no arguments bundle.
     */
    public static AuxInfoFragment newInstance(String type) {
        AuxInfoFragment.type = type;
        return new AuxInfoFragment();
    }

    /**
     * The header and the about text get the shared typeface in bold. If getTypeface returns null,
     * the TextView picks a default family in that style.
     */
    public void setupAboutText(ViewGroup rootView, TextView tvAbout) {
        TextView header = rootView.findViewById(R.id.tvAboutTitle);
        Typeface typeface = CommonToolsActivity.getTypeface();
        header.setTypeface(typeface, Typeface.BOLD);
        PackageManager pkgManager = requireActivity().getPackageManager();
        String versionName = "";
        try {
            PackageInfo pkgInfo = pkgManager.getPackageInfo(this.getActivity().getPackageName(), 0);
            // Joins the installed version name and the tools_version string with a hyphen. For
            // example, "1.4" and "2.0" give "1.4-2.0".
            versionName = String.format("%s-%s", pkgInfo.versionName, getString(R.string.tools_version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, versionName stays empty and the about text is still formatted.
            e.printStackTrace();
        }
        String aboutText = String.format(getString(R.string.about_text), versionName,
                getString(R.string.copyright_year), String.format(getString(R.string.rate_text_like),
                getString(R.string.app_name)));
        String dev_link = getString(R.string.about_clickable);
        String like_link = getString(R.string.rate_text_clickable);

        //Create a new SpannableString from the text
        SpannableString spannableString = new SpannableString(aboutText);

        //Set the click listeners for TextView
        ClickableSpan devListener = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.googleplay_publisher_url)));
                startActivity(browse);
            }
        };

        ClickableSpan likeListener = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The store link is the googleplay_url prefix followed by the running package
                // name, so it points at the app that hosts this fragment.
                String appPackage = requireActivity().getPackageName();
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.googleplay_url) + appPackage));
                startActivity(browse);
            }
        };

        // Both link texts must occur in aboutText, and each span covers only the first occurrence.
        spannableString.setSpan(
                devListener,
                aboutText.indexOf(dev_link),
                aboutText.indexOf(dev_link) + dev_link.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(
                likeListener,
                aboutText.indexOf(like_link),
                aboutText.indexOf(like_link) + like_link.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tvAbout.setText(spannableString);
        //Make the textview clickable.
        tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
        tvAbout.setTypeface(typeface, Typeface.BOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        // Inflate the layout resource for this fragment

        TextView infoWidget;
        ViewGroup rootView;
        Typeface typeface;

        // A null type throws here. Any value other than "help" shows the about page.
        if (type.equals("help")) {
            rootView =
                    (ViewGroup) inflater.inflate(
                            R.layout.fragment_help, container, false);
            infoWidget = rootView.findViewById(R.id.tvHelp);
        } else {
            rootView =
                    (ViewGroup) inflater.inflate(
                            R.layout.fragment_about, container, false);
            infoWidget = rootView.findViewById(R.id.tvAbout);
            setupAboutText(rootView, infoWidget);
        }

        // For both pages, this applies the shared typeface to the main info text without a style
        // argument.
        typeface = CommonToolsActivity.getTypeface();
        infoWidget.setTypeface(typeface);

        return rootView;
    }
}
