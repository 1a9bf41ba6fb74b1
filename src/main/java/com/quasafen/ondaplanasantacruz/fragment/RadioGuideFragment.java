/*
 * Shows the station's programme schedule in a WebView. The view is hidden until the page finishes
 * loading. A script then removes the first header and footer elements from the document before the
 * view is made visible.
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

public class RadioGuideFragment extends Fragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_radio_guide, container, false);
    try {
      WebView webView = view.findViewById(R.id.webview);
      // Hidden first so the header and footer are never shown before the script removes them.
      webView.setVisibility(View.GONE);

      webView.getSettings().setJavaScriptEnabled(true);
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          // Removes the nodes from the DOM rather than hiding them, taking the first header and
          // the first footer tag.
          view.loadUrl("javascript:(function() { var header = document.getElementsByTagName('header')[0];" +
              "header.parentNode.removeChild(header);" +
              "var footer = document.getElementsByTagName('footer')[0];" +
              "footer.parentNode.removeChild(footer);" +
              "})()");
          view.setVisibility(View.VISIBLE);
        }
      });

      webView.loadUrl("https://www.radio-station.example/parrilla");

    } catch (Exception e) {
      // Failures are only logged, and the layout is returned either way.
      e.printStackTrace();
    }

    return view;
  }

}
