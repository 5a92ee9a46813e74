/*
 * Reuses FloatWebActivity's WebView and replaces its client to catch two things. Links to apps are
 * handed to the system. The first finished page other than the pay url is taken as the end of
 * payment. Back and the title bar click both answer RESULT_BACK.
 */
package com.valnonor.sdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnonor.sdk.floatwindow.FloatWebActivity;

/**
 * Alipay's H5 pay page for the extra "url". Leaving it answers request 400 with 500 when the
 * player goes back, or 600 once the pay page has finished and moved on to its return page.
 */
public class AlipayH5WebActivity extends FloatWebActivity {
    public static final int RESULT_BACK = 500;
    public static final int RESULT_FINISHED = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String payUrl = getIntent().getStringExtra("url");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix also covers https, and returning false lets the WebView load the page
                // itself.
                if (url.startsWith("http")) {
                    return false;
                }
                // alipays: and other app links go to the app that handles them
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning true tells the WebView not to load the link. If no app handles it, the
                // error is printed and the page stays as it is.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: when the pay url finishes loading, the screen stays open; when a
                // redirect finishes on any other url, the screen closes with RESULT_FINISHED.
                if (!url.equals(payUrl)) {
                    setResult(RESULT_FINISHED);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes the title bar click through onBackPressed, so it also answers RESULT_BACK.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_BACK);
        finish();
    }
}
