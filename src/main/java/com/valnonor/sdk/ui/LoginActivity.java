/*
 * Builds three sign-in views, stacks them in one container and shows one at a time by tab. Each
 * view reports credentials through its callback into login(), which calls the backend off the main
 * thread. On success, login() fills the shared user and game info and saves the account unless
 * saving is disabled. It then finishes at once, or first asks for real-name verification when isRz
 * is false.
 */
package com.valnonor.sdk.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.IdentifyCallback;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.MResource;

import app.data.AccountStorage;
import app.ui.OrdinaryLoginView;
import app.ui.PhoneLoginView;
import app.ui.QuickRegisterView;
import app.util.ApiClient;
import dialog.IdentifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in screen that a game starts: account sign-in, phone register and quick register on
 * three tabs. A successful sign-in fills ValnonorSDKAppService.userInfo and finishes with
 * RESULT_OK.
 */
public class LoginActivity extends FragmentActivity {
    /**
     * Indexed to match tabs: 0 is account, 1 is phone and 2 is register.
     */
    private final View[] pages = new View[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "valnonor_login"));
        AccountLoginListener signIn = new AccountLoginListener() {
            @Override
            public void onLogin(String username, String password) {
                login(username, password);
            }
        };
        pages[0] = new OrdinaryLoginView(this, signIn).getRootView();
        pages[1] = new PhoneLoginView(this, new PhoneLoginView.LoginCallback() {
            @Override
            public void onLoginResult(String username, String password, String phone, boolean isRz) {
                // phone and isRz are ignored here; the view's result leads to a fresh sign-in with
                // the returned credentials.
                login(username, password);
            }
        }).getRootView();
        pages[2] = new QuickRegisterView(this, new RegisterCallback() {
            @Override
            public void onRegisterSuccess(String username, String password) {
                // A new registration is followed by a normal sign-in with the same credentials.
                login(username, password);
            }
        }).getRootView();
        ViewGroup container = (ViewGroup) findViewById(MResource.getIdByName(this, "id", "fl_container"));
        String[] tabs = {"tab_account", "tab_phone", "tab_register"};
        for (int i = 0; i < pages.length; i++) {
            container.addView(pages[i]);
            // An anonymous listener can capture only a final local, so i is copied on each pass of
            // the loop.
            final int page = i;
            findViewById(MResource.getIdByName(this, "id", tabs[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(page);
                }
            });
        }
        showPage(0);
    }

    /**
     * Example: page 1 shows the phone view and sets views 0 and 2 to GONE, so they take no space.
     */
    private void showPage(int page) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
    }

    private void login(final String username, final String password) {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                // Runs on a background thread; onPostExecute then runs on the main thread, where
                // views and toasts may be touched.
                return ApiClient.getInstance(LoginActivity.this).login(username, password);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                // Any code other than 1 shows the message and keeps the screen open for another
                // try.
                if (result.code != 1) {
                    Toast.makeText(LoginActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                ValnonorSDKAppService.userInfo.username = result.username;
                // The password passed in by the view is stored, not result.password.
                ValnonorSDKAppService.userInfo.password = password;
                try {
                    // If data fails to parse, the error is printed, and subUsername and gameInfo
                    // keep their earlier values, but sign-in still goes on.
                    JSONObject data = new JSONObject(result.data);
                    ValnonorSDKAppService.userInfo.subUsername = data.optString("xiaohao");
                    ValnonorSDKAppService.gameInfo.haveCoupon = data.optBoolean("coupon");
                    ValnonorSDKAppService.gameInfo.haveGift = data.optBoolean("gift");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saving comes before verification, so the account is kept even if the player
                // cancels verification.
                if (!ValnonorSDKAppService.disableAccountSave) {
                    AccountStorage.getInstance(LoginActivity.this).saveAccount(result.username, password);
                }
                if (result.isRz) {
                    finishSignIn();
                } else {
                    showIdentifyDialog();
                }
            }
        }.execute();
    }

    private void showIdentifyDialog() {
        // Not cancelable, so back can't close it; only the callback below closes it.
        final IdentifyDialog dialog = new IdentifyDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        // Setting the callback after show works because the dialog reads the callback only when a
        // button is tapped.
        dialog.setIdentifyCallback(new IdentifyCallback() {
            @Override
            public void doCancel() {
                dialog.dismiss();
                // Cancel still completes sign-in, so verification is optional.
                finishSignIn();
            }

            @Override
            public void onBindSuccess(boolean success) {
                // A failed check keeps the dialog open for another try; IdentifyDialog has already
                // shown the message.
                if (success) {
                    dialog.dismiss();
                    finishSignIn();
                }
            }
        });
    }

    private void finishSignIn() {
        setResult(RESULT_OK);
        finish();
    }

    public interface AccountLoginListener {
        void onLogin(String username, String password);
    }

    public interface RegisterCallback {
        void onRegisterSuccess(String username, String password);
    }
}
