package com.tallara.feedback;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The feedback page's WebView: JavaScript and DOM storage on, for the page's calls to FeedBackAct.
 */
public class FeedbackWebView extends WebView {

    public FeedbackWebView(Context context) {
        // The settings are applied in the constructor, before any page loads.
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
