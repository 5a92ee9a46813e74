/*
 * Builds the quick-registration panel from an inflated layout and wires up its controls. These are
 * a password show/hide toggle, an agreement checkbox, two links that open web pages in
 * FloatWebActivity, a button that fetches a suggested username from ApiClient and pairs it with a
 * random six-digit password, and a submit button. Submit checks the agreement and both fields,
 * then RegisterTask calls ApiClient.register off the main thread. On success the account replaces
 * any stored entry with the same name. Then either a RegisterSuccessDialog is shown, whose save
 * button stores an image before the RegisterCallback runs, or the callback runs at once when
 * storage permission is missing.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.applog.game.GameReportHelper;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.ui.LoginActivity;
import com.valnonor.sdk.util.MResource;

import java.security.SecureRandom;

import app.util.ApiClient;
import app.util.AppUtil;
import app.util.BitmapUtil;
import app.data.AccountStorage;

/**
 * Keeps the activity for resource lookups, dialogs and toasts. Every widget field is assigned in
 * the constructor, and the host reaches the panel through getRootView.
 */
public class QuickRegisterView {
    private Activity activity;
    private View rootView;
    private ImageView eyeIcon;
    private EditText passwordInput, usernameInput;
    private TextView submitButton, generateButton;
    private ImageView agreeIcon;
    private TextView userAgreementText, privacyText;
    private LinearLayout registerLayout;

    /**
     * Starts true, so the first eye tap switches to the masked input type and the closed-eye icon.
     */
    private boolean passwordVisible = true;
    /**
     * Starts false, so submit is refused until the agreement icon has been tapped once; each tap
     * flips it.
     */
    private boolean agreeChecked = false;

    /**
     * Receives the final username and password once a registration completes.
     */
    private LoginActivity.RegisterCallback listener;

    public QuickRegisterView(Activity activity, LoginActivity.RegisterCallback listener) {
        this.activity = activity;
        this.listener = listener;
        // Inflated with no parent, so the caller must attach getRootView() to its own container.
        rootView=  activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "login_quick_register"), null);

        // 初始化 UI 控件
        eyeIcon = rootView.findViewById(MResource.getIdByName(activity, "id", "iv_pwdishow"));
        // The handler reads passwordInput, which is assigned only further down. This works because
        // a click can only happen after the constructor has finished.
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordVisible) {
                    passwordVisible = false;
                    eyeIcon.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_eye_close"));
                    // Masks the text; setSelection then puts the caret after the last character,
                    // so typing continues at the end after the type change.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                } else {
                    eyeIcon.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_eye_open"));
                    passwordVisible = true;
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                }
            }
        });

        passwordInput = rootView.findViewById(MResource.getIdByName(activity, "id", "et_password"));
        usernameInput = rootView.findViewById(MResource.getIdByName(activity, "id", "et_username"));
        submitButton = rootView.findViewById(MResource.getIdByName(activity, "id", "sumbit"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: agreement, then password, then username. The first
                // failure shows a toast and returns before any network call.
                if (!agreeChecked) {
                    Toast.makeText(activity, "请先同意用户隐私协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (passwordInput.getText().toString().equals("")) {
                    Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (usernameInput.getText().toString().equals("")) {
                    Toast.makeText(activity, "请输入用户名", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A fresh RegisterTask is created for every tap, since an AsyncTask instance can
                // be executed only once.
                new RegisterTask().execute();
            }
        });

        agreeIcon = rootView.findViewById(MResource.getIdByName(activity, "id", "iv_agree"));
        agreeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag and the icon change here: the corner_square drawable shows
                // unchecked and the crossout drawable shows checked.
                if (agreeChecked) {
                    agreeChecked = false;
                    agreeIcon.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_corner_square"));
                } else {
                    agreeChecked = true;
                    agreeIcon.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_crossout"));
                }
            }
        });

        userAgreementText = rootView.findViewById(MResource.getIdByName(activity, "id", "tv_user_aggrement"));
        userAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both links open FloatWebActivity, passing a page title and address as the title
                // and url extras.
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "用户隐私协议");
                intent.putExtra("url", "https://docs.gamehub.example/xieyi/yhxy.html");
                activity.startActivity(intent);
            }
        });

        privacyText = rootView.findViewById(MResource.getIdByName(activity, "id", "tv_privacy"));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "https://docs.gamehub.example/xieyi/ysxy.html");
                activity.startActivity(intent);
            }
        });

        generateButton = rootView.findViewById(MResource.getIdByName(activity, "id", "tv_generate"));
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateAccount();
            }
        });

        registerLayout = rootView.findViewById(MResource.getIdByName(activity, "id", "ll_register"));
    }

    /**
     * Asks the server for a username on a background thread. Both fields are filled on the main
     * thread in onPostExecute, and only for a non-null result with code 1, so any failure leaves
     * them untouched and shows no message.
     */
    public void generateAccount() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
              return  ApiClient.getInstance(activity).generateUsername();            }

            @Override
            protected void onPostExecute(ResultCode resultCode) {
                super.onPostExecute(resultCode);
                // Code 1 counts as success, as in RegisterTask. The password is produced locally
                // and does not come from the server.
                if (resultCode != null && resultCode.code == 1) {
                    // six-digit password in the range 100000..999999
                    fillAccount(resultCode.username, new SecureRandom().nextInt(900000) + 100000 + "");
                }
            }
        }.execute();
    }

    /**
     * Public, so callers can prefill both fields; it replaces whatever the user had typed.
     */
    public void fillAccount(String account, String password) {
        usernameInput.setText(account);
        passwordInput.setText(password);
    }

    /**
     * Below API 23 there are no runtime permissions, so the short-circuit returns true without
     * asking ContextCompat.
     */
    protected boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Inner class, so it reads the enclosing view's fields and calls its listener and
     * hasPermission.
     */
    private class RegisterTask extends AsyncTask<Void, Void, ResultCode> {

        @Override
        protected ResultCode doInBackground(Void... voids) {
            // Field text is read when the background work runs and is sent together with the extra
            // registration data from AppUtil.getRegisterInfo.
            return ApiClient.getInstance(activity).register(usernameInput.getText().toString()
                    , passwordInput.getText().toString(), AppUtil.getRegisterInfo(activity));

        }

        @Override
        protected void onPostExecute(ResultCode result) {
            super.onPostExecute(result);
            // A null result falls to the outer else and shows a generic server-error toast. A
            // non-null result with a code other than 1 shows its msg, or a parameter-error text
            // when msg is null.
            if (result != null) {
                if (result.code == 1) {
                    // Reports the registration event, tagged quick_register with a success flag,
                    // before any storage work.
                    GameReportHelper.onEventRegister("quick_register", true);
                    // The old entry with this name is removed even when disableAccountSave stops the
                    // new one from being saved.
                    if (AccountStorage.getInstance(activity).hasAccount(result.username)) {
                        AccountStorage.getInstance(activity).removeAccount(result.username);
                    }
                    // Stores the username and password returned by the server, not the text typed
                    // into the fields.
                    if (!ValnonorSDKAppService.disableAccountSave) {
                        AccountStorage.getInstance(activity).saveAccount(result.username, result.password);
                    }

                    // With storage permission, the callback waits until the dialog's save button
                    // is tapped. Without it, the callback runs at once and no image is made.
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        RegisterSuccessDialog registerSuccessDialog = new RegisterSuccessDialog(activity, "注册账号成功", result.username, result.password);
                        registerSuccessDialog.setListener(new RegisterSuccessDialog.BitmapSaveListener() {
                            @Override
                            public void onViewCaptured(View view) {
                                Bitmap bitmap = BitmapUtil.captureView(view);
                                // Above API 30 (R) the scoped save method is used; API 30 and
                                // below use saveBitmap.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                    BitmapUtil.saveBitmapScoped(activity, bitmap);
                                } else {
                                    BitmapUtil.saveBitmap(activity, bitmap);
                                }
                                // Runs after the image is saved, so the host gets the same
                                // credentials on both branches.
                                listener.onRegisterSuccess(result.username, result.password);
                            }
                        });
                        registerSuccessDialog.show();
                    } else {
                        listener.onRegisterSuccess(result.username, result.password);
                    }

                } else {
                    Toast.makeText(activity, result.msg == null ? "参数错误" : result.msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, result != null ? result.msg : "服务器内部错误，请您联系客服", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Returns the view inflated in the constructor, the same instance on every call.
     */
    public View getRootView() {
        return rootView;
    }
}
