/*
 * A base web screen. onCreate builds the layout and title bar, then loads the url extra in a
 * WebView with JavaScript and DOM storage turned on. Subclasses use the protected webView to
 * replace its client after super.onCreate.
 */
package com.valnonor.sdk.floatwindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnonor.sdk.util.MResource;

import app.util.AppUtil;

/**
 * Shows a web page (the extras "title" and "url") under the SDK's title bar.
 */
public class FloatWebActivity extends Activity implements View.OnClickListener {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(MResource.getIdByName(this, "layout", "valnonor_web"), null);
        setContentView(root);
        // This activity is the title bar's click listener, so that click finishes it.
        AppUtil.setupTitleBar(this, root, getIntent().getStringExtra("title"), this);
        webView = (WebView) root.findViewById(MResource.getIdByName(this, "id", "wv_web"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside the WebView instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
