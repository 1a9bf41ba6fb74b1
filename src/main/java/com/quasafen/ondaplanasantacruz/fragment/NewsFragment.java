/*
 * Shows a municipal news web page in a WebView with the site's chrome removed. The view stays
 * hidden while the page loads. When loading finishes, a script hides the header, the footers, the
 * sidebar, the first heading and elements with certain class names, and only then is the view
 * shown.
 */
package com.quasafen.ondaplanasantacruz.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.quasafen.ondaplanasantacruz.R;

public class NewsFragment extends Fragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reuses the fragment_radio_guide layout, the same one RadioGuideFragment inflates.
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_radio_guide, container, false);
    try {
      WebView webView = view.findViewById(R.id.webview);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      // Kept hidden so the page never appears with its header and footer still visible.
      webView.setVisibility(View.GONE);

      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          // Hides elements by setting display to none, both by id and through the hide helper for
          // each class name.
          view.loadUrl("javascript:(function() { function hide(name){ var x = document.getElementsByClassName(name); var i; for (i = 0; i < x.length; i++) {    x[i].style.display = 'none'; }}document.getElementById('header').style.display = 'none';document.getElementById('footer').style.display = 'none';document.getElementById('footer-2').style.display = 'none';document.getElementById('sidebar-b').style.display = 'none';document.getElementsByTagName('h1')[0].style.display = 'none';hide ('category-name');hide ('hits');hide ('tags uk-margin-bottom');hide ('uk-width-1-1');})()");
          view.setVisibility(View.VISIBLE);
        }
      });

      webView.loadUrl("https://www.town-council.example/ayuntamiento/gobierno-municipal/actualidad-municipal");

    } catch (Exception e) {
      // Any setup failure is only logged, and the inflated layout is still returned.
      e.printStackTrace();
    }

    return view;
  }

}
