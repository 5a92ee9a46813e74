/*
 * Gives subclasses mContext and one reusable loading dialog.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * The SDK's activities: a loading dialog with a text.
 */
public class BaseActivity extends Activity {
    protected Context mContext;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null until onCreate runs.
        mContext = this;
    }

    public void showDialog(String text) {
        // Created once and reused, so a second call only changes the text. The player can't cancel
        // it, so dismissDialog must close it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    public void dismissDialog() {
        // Does nothing if the dialog was never made or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
