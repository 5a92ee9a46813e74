/*
 * Runs LoginActivity against the backend through its tabs for account sign-in, quick registration
 * and phone registration. It checks toasts, dialogs, the static user info and the accounts kept in
 * AccountStorage. Several pages sit side by side in fl_container and reuse the same view ids, so
 * find picks the view on the visible page. Unverified accounts end sign-in and registration at the
 * identify dialog, and skipIdentify cancels that dialog, which finishes the activity. Tests that
 * open a second activity rely on the static user info and stored accounts the first one left.
 */
package com.valnonor.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.floatwindow.FloatWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.data.AccountStorage;
import dialog.IdentifyDialog;
import backend.SdkTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends SdkTest {

    private LoginActivity open() {
        // setup takes the activity through create, start and resume, so its views exist and are
        // shown.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(Activity activity, String id, String text) {
        ((EditText) find(activity, id)).setText(text);
    }

    private void click(Activity activity, String id) {
        find(activity, id).performClick();
    }

    /** The view of this id on the page shown (each page of the activity has its own sumbit). */
    private View find(Activity activity, String id) {
        int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        // pages is null when there is no fl_container; the loop is then skipped and the lookup
        // falls back to the whole activity.
        ViewGroup pages = (ViewGroup) activity.findViewById(activity.getResources().getIdentifier("fl_container", "id", activity.getPackageName()));
        for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
            // Only a visible page counts, because hidden pages hold views with the same id.
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE && pages.getChildAt(i).findViewById(viewId) != null) {
                return pages.getChildAt(i).findViewById(viewId);
            }
        }
        return activity.findViewById(viewId);
    }

    private String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    /** A new account is not verified: the player cancels the identify dialog, which ends the sign-in. */
    private void skipIdentify(LoginActivity activity) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof IdentifyDialog);
        ShadowDialog.getLatestDialog().findViewById(activity.getResources().getIdentifier("btn_identify_cancel", "id", activity.getPackageName())).performClick();
        assertTrue(activity.isFinishing());
    }

    private void signIn(LoginActivity activity, String username, String password) {
        type(activity, "et_username", username);
        type(activity, "et_password", password);
        // Ticks the agreement box before submitting, which the activity requires.
        click(activity, "iv_agree");
        click(activity, "sumbit");
    }

    @Test
    public void accountSignIn() throws Exception {
        final LoginActivity activity = open();
        type(activity, "et_username", "player01");
        type(activity, "et_password", "pass0101");
        click(activity, "sumbit");
        // Without the agreement ticked, submit only shows a toast.
        assertEquals("请先同意用户隐私协议", ShadowToast.getTextOfLatestToast());
        click(activity, "iv_agree");
        click(activity, "sumbit");
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful sign-in fills the static user info with the account and its "_1"
        // sub-account, sets the coupon flag and saves the account.
        assertEquals("player01", ValnonorSDKAppService.userInfo.username);
        assertEquals("player01_1", ValnonorSDKAppService.userInfo.subUsername);
        assertTrue(ValnonorSDKAppService.gameInfo.haveCoupon);
        assertTrue(AccountStorage.getInstance(activity).hasAccount("player01"));
    }

    @Test
    public void accountSignInRefusals() throws Exception {
        LoginActivity activity = open();
        type(activity, "et_username", "player01");
        click(activity, "iv_agree");
        click(activity, "sumbit");
        // A missing password is caught with a toast. A wrong one brings back the backend's message
        // and leaves no user signed in.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(activity, "et_password", "wrong-password");
        click(activity, "sumbit");
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals(null, ValnonorSDKAppService.userInfo.username);
    }

    @Test
    public void savedAccountsDropDown() throws Exception {
        AccountStorage storage = AccountStorage.getInstance(RuntimeEnvironment.getApplication());
        storage.saveAccount("player01", "pass0101");
        storage.saveAccount("newbie01", "pass0202");
        LoginActivity activity = open();
        click(activity, "iv_userselect");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(activity.getResources().getIdentifier("lv_pw", "id", activity.getPackageName()));
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 holds player01, the first account saved, so the drop-down lists the newest
        // account first.
        list.performItemClick(null, 1, 1);
        assertEquals("player01", text(activity, "et_username"));
        assertEquals("pass0101", text(activity, "et_password"));
        // Reopens the drop-down. Deleting the row whose account fills the fields removes that
        // account and clears both fields.
        click(activity, "iv_userselect");
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(activity.getResources().getIdentifier("ib_delete", "id", activity.getPackageName())).performClick();
        assertFalse(storage.hasAccount("player01"));
        assertEquals("", text(activity, "et_username"));
        assertEquals("", text(activity, "et_password"));
        assertEquals(1, storage.getAccounts().size());
    }

    @Test
    public void savedAccountsWithoutTheCardDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saving an account must not move the app's own "game" preferences file.
        File ownPrefs = app.getSharedPreferencesPath("game");
        AccountStorage.getInstance(app).saveAccount("player01", "pass0101");
        assertEquals(ownPrefs, app.getSharedPreferencesPath("game"));
        // no card mounted, or no preferences directory to point at the card: the app's own "data" keeps them
        Context noCard = new ContextWrapper(app.getBaseContext()) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // Wraps the application itself and keeps its directories, again returning itself as the
        // application context.
        Context noPrefsDir = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        for (Context context : new Context[]{noCard, noPrefsDir}) {
            // Clears "data" first so the count below sees only this save, which must be exactly
            // one entry.
            context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().clear().commit();
            AccountStorage.getInstance(context).saveAccount("newbie01", "pass0202");
            assertEquals(1, context.getSharedPreferences("data", Context.MODE_PRIVATE).getAll().size());
            assertTrue(AccountStorage.getInstance(context).hasAccount("newbie01"));
        }
    }

    @Test
    public void signInReplacesSavedAccountUnlessSavingIsOff() throws Exception {
        AccountStorage storage = AccountStorage.getInstance(RuntimeEnvironment.getApplication());
        // Signing in must replace the old password with the one used and move the account to the
        // front, while the count stays 2.
        storage.saveAccount("player01", "old-password");
        storage.saveAccount("newbie01", "pass0202");
        LoginActivity activity = open();
        signIn(activity, "player01", "pass0101");
        waitUntil(activity::isFinishing);
        assertEquals(2, storage.getAccounts().size());
        assertEquals("player01", storage.getAccounts().get(0).username);
        assertEquals("pass0101", storage.getAccounts().get(0).password);

        storage.removeAccount("player01");
        // With disableAccountSave set, signing in saves nothing.
        ValnonorSDKAppService.disableAccountSave = true;
        LoginActivity second = open();
        signIn(second, "player01", "pass0101");
        waitUntil(second::isFinishing);
        assertFalse(storage.hasAccount("player01"));
    }

    @Test
    public void unverifiedAccountIsAskedToVerifyFirst() throws Exception {
        LoginActivity activity = open();
        signIn(activity, "newbie01", "pass0202");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        ((EditText) dialog.findViewById(activity.getResources().getIdentifier("et_real_name", "id", activity.getPackageName()))).setText("张三");
        ((EditText) dialog.findViewById(activity.getResources().getIdentifier("et_id_number", "id", activity.getPackageName()))).setText("110101199913321234");
        dialog.findViewById(activity.getResources().getIdentifier("btn_identify_submit", "id", activity.getPackageName())).performClick();
        waitUntil(() -> "姓名或身份证号码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(activity.getResources().getIdentifier("et_id_number", "id", activity.getPackageName()))).setText("110101199912311234");
        dialog.findViewById(activity.getResources().getIdentifier("btn_identify_submit", "id", activity.getPackageName())).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Forgets earlier dialogs and clears the name, so the check below shows that junior01's
        // sign-in set it. junior01 finishes without any dialog being handled.
        ShadowDialog.reset();
        LoginActivity second = open();
        ValnonorSDKAppService.userInfo.username = null;
        signIn(second, "junior01", "pass0303");
        waitUntil(second::isFinishing);
        assertEquals("junior01", ValnonorSDKAppService.userInfo.username);
    }

    @Test
    public void quickRegisterWithStoragePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity activity = open();
        click(activity, "tab_register");
        click(activity, "tv_generate");
        waitUntil(() -> !text(activity, "et_username").isEmpty());
        String username = text(activity, "et_username");
        // The generated password is six digits.
        assertTrue(text(activity, "et_password").matches("\\d{6}"));
        EditText password = (EditText) find(activity, "et_password");
        // The eye icon starts with the password shown: the first click masks it, and the second
        // shows it again as a visible-password text field.
        click(activity, "iv_pwdishow");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(activity, "iv_pwdishow");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        click(activity, "iv_agree");
        click(activity, "sumbit");
        // With the storage permission, the new account first appears in a dialog. Its send button
        // writes one row through the content resolver before the identify step.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(username, ((TextView) dialog.findViewById(activity.getResources().getIdentifier("tv_account", "id", activity.getPackageName()))).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.findViewById(activity.getResources().getIdentifier("answer_detail_send", "id", activity.getPackageName())).performClick();
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        skipIdentify(activity);
        assertEquals(username, ValnonorSDKAppService.userInfo.username);
        assertTrue(AccountStorage.getInstance(activity).hasAccount(username));
    }

    @Test
    public void quickRegisterWithoutPermissionSignsInAtOnce() throws Exception {
        LoginActivity activity = open();
        click(activity, "tab_register");
        type(activity, "et_username", "player01");
        type(activity, "et_password", "123456");
        click(activity, "iv_agree");
        click(activity, "sumbit");
        waitUntil(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, "et_username", "fresh001");
        click(activity, "sumbit");
        skipIdentify(activity);
        // Without the permission, the identify dialog is the only one shown; no account dialog
        // comes first.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("fresh001", ValnonorSDKAppService.userInfo.username);
    }

    @Test
    public void phoneRegister() throws Exception {
        LoginActivity activity = open();
        click(activity, "tab_phone");
        click(activity, "btn_get_identifycode");
        // The code button refuses an empty number.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(activity, "et_phone", "13800000001");
        click(activity, "btn_get_identifycode");
        waitUntil(() -> "获取验证码成功,请查看手机!".equals(ShadowToast.getTextOfLatestToast()));
        Button send = (Button) find(activity, "btn_get_identifycode");
        // After sending, the button is disabled and counts down in seconds.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().contains("秒"));
        type(activity, "et_yzm", backend.codeFor("13800000001"));
        click(activity, "iv_agree");
        click(activity, "sumbit");
        skipIdentify(activity);
        String username = ValnonorSDKAppService.userInfo.username;
        assertNotEquals(null, username);
        // The phone account is saved at the head of the stored list.
        assertEquals(username, AccountStorage.getInstance(activity).getAccounts().get(0).username);

        LoginActivity again = open();
        click(again, "tab_phone");
        type(again, "et_phone", "13800000001");
        click(again, "btn_get_identifycode");
        waitUntil(() -> backend.codeFor("13800000001") != null);
        type(again, "et_yzm", backend.codeFor("13800000001"));
        click(again, "iv_agree");
        click(again, "sumbit");
        // Registering the same number a second time must be refused as already registered, leaving
        // the activity open.
        waitUntil(() -> "此手机号已经注册过!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void linksOpenWebPages() throws Exception {
        LoginActivity activity = open();
        // Each row gives the view id, then the expected title and URL of the FloatWebActivity it
        // opens. On the sign-in page, iv_pwdishow is the forgot-password link, not the register
        // page's eye toggle.
        String[][] links = {{"iv_pwdishow", "忘记密码", "https://sdk.gamesdk.example/appview/User/forgetpwd"},
                {"tv_user_aggrement", "用户协议", "https://oss.gamesdk.example/xieyi/yhxy.html"},
                {"tv_privacy", "隐私政策", "https://oss.gamesdk.example/xieyi/ysxy.html"}};
        for (String[] link : links) {
            click(activity, link[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(FloatWebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(link[1], intent.getStringExtra("title"));
            assertEquals(link[2], intent.getStringExtra("url"));
        }
        // Opens the page as the link would and checks that it loads that URL and shows the title.
        FloatWebActivity page = Robolectric.buildActivity(FloatWebActivity.class,
                new Intent(activity, FloatWebActivity.class).putExtra("title", "隐私政策").putExtra("url", links[2][2])).setup().get();
        android.webkit.WebView webView = (android.webkit.WebView) page.findViewById(page.getResources().getIdentifier("wv_web", "id", page.getPackageName()));
        assertEquals(links[2][2], shadowOf(webView).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) page.findViewById(page.getResources().getIdentifier("tv_title", "id", page.getPackageName()))).getText().toString());
    }
}
