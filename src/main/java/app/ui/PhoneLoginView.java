/*
 * Builds the phone-number-and-SMS-code form. One button asks the server to send a code to the
 * number and, on success, starts a one-minute countdown on that button; submit sends the number
 * and the code to register or sign in. Both requests run in AsyncTasks: doInBackground builds a
 * JSON body from the inputs and SDK service fields and calls ApiClient, and onPostExecute handles
 * the result on the UI thread. A successful registration reports an event, replaces the stored
 * account when a password comes back, may show a dialog whose picture is saved as an image, and
 * ends by handing the credentials to LoginCallback.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.applog.game.GameReportHelper;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.util.MResource;

import app.util.ApiClient;
import app.util.AppUtil;
import app.util.BitmapUtil;
import app.util.CodeCountDownTimer;

import app.data.AccountStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginView {
    /**
     * Host activity, used for views, toasts, activity starts, ApiClient, AccountStorage and
     * permission checks.
     */
    private final FragmentActivity activity;
    private final View rootView;
    private final Button sendCodeButton;
    /*验证码输入框*/
    private final EditText codeInput;
    /*手机输入框*/
    private final EditText phoneInput;
    private final TextView submitButton;
    private final ImageView agreeCheckbox;
    /**
     * False at start, so submit refuses until the agreement image has been tapped once.
     */
    private boolean agreed = false;
    private final TextView userAgreementLink;
    private final TextView privacyLink;
    /**
     * Receives the outcome of a successful registration only; failure codes end in a toast and
     * never reach it.
     */
    private LoginCallback callback;

    /**
     * All views are found by name through MResource and get listeners straight away, so the layout
     * must provide every id used here.
     */
    public PhoneLoginView(FragmentActivity activity, LoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
        rootView = activity.getLayoutInflater().inflate(
                MResource.getIdByName(activity, "layout", "login_phone"),
                null);
        // 获取发送验证码的按钮
        sendCodeButton = (Button) rootView.findViewById(MResource.getIdByName(activity, "id", "btn_get_identifycode"));
        codeInput = (EditText) rootView.findViewById(MResource.getIdByName(activity, "id", "et_yzm"));
        phoneInput = (EditText) rootView.findViewById(MResource.getIdByName(activity, "id", "et_phone"));
        submitButton = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "sumbit"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order agreement, code, number, so a missing code is reported
                // before a missing number. Texts are compared untrimmed, and only emptiness is
                // checked.
                if (!agreed) {
                    Toast.makeText(activity, "请先同意用户隐私协议", Toast.LENGTH_SHORT).show();
                } else {
                    if (codeInput.getText().toString().equals("")) {
                        Toast.makeText(activity, "请输入手机的验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (phoneInput.getText().toString().equals("")) {
                        Toast.makeText(activity, "请填写手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Raw field texts are sent as they are; there is no format check on the number
                    // here.
                    registerWithPhone(phoneInput.getText().toString(), codeInput.getText().toString());
                }
            }
        });

        //用户是否同意协议
        agreeCheckbox = (ImageView) rootView.findViewById(MResource.getIdByName(activity, "id", "iv_agree"));
        // Flips agreed and swaps the drawable so the picture matches the flag that submit reads.
        agreeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 是否选中协议条件判断
                if (agreed) {
                    agreed = false;
                    agreeCheckbox.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_corner_square"));
                } else {
                    agreed = true;
                    agreeCheckbox.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_crossout"));
                }
            }
        });

        // 用户协议
        userAgreementLink = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "tv_user_aggrement"));
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击用户协议后打开浮窗浏览器显示协议内容
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("url", "https://oss.gamesdk.example/xieyi/yhxy.html");
                activity.startActivity(intent);
            }
        });

        // 隐私政策
        privacyLink = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "tv_privacy"));
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击隐私政策后打开浮窗浏览器显示协议内容
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "https://oss.gamesdk.example/xieyi/ysxy.html");
                activity.startActivity(intent);
            }
        });

        // Only checks that the number is non-empty before asking for a code.
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneInput.getText().toString().equals("")) {
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                //发送验证码过程
                requestVerificationCode(phoneInput.getText().toString());
            }
        });
    }

    /**
     * 使用手机号注册和登录
     * @param phone 手机号
     * @param verificationCode 验证码
     */
    private void registerWithPhone(final String phone, final String verificationCode) {
        // The network call runs in doInBackground off the UI thread; toasts, storage updates and
        // the dialog are only touched in onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject jsonObject = new JSONObject();
                // If put throws, only the stack trace is printed and the body built so far is
                // still sent.
                try {
                    jsonObject.put("z", phone);
                    jsonObject.put("c", ValnonorSDKAppService.deviceInfo.device);
                    jsonObject.put("d", ValnonorSDKAppService.gameId);
                    jsonObject.put("e",  AppUtil.getDeviceId(activity));
                    jsonObject.put("f", ValnonorSDKAppService.agentId);
                    jsonObject.put("x", ValnonorSDKAppService.appId);
                    jsonObject.put("h", ValnonorSDKAppService.deviceInfo.deviceinfo);
                    jsonObject.put("i", verificationCode);
                    jsonObject.put("isSimulator", ValnonorSDKAppService.deviceInfo.isSimulator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ApiClient.getInstance(activity).registerPhone(jsonObject.toString());
            }

            @Override
            protected void onPostExecute(final ResultCode resultCode) {
                super.onPostExecute(resultCode);
                // Four outcomes: a null result shows a generic message, code -7 means the number
                // is already registered, code 1 is success, and any other code shows the server's
                // message.
                if (resultCode != null) {
                    if (resultCode.code == -7) {
                        Toast.makeText(activity, "此手机号已经注册过!", Toast.LENGTH_SHORT).show();
                    } else if (resultCode.code == 1) {
                        GameReportHelper.onEventRegister("phone_register", true);
                        // With no password in the result nothing is stored locally, and the
                        // callback runs at once with that empty password.
                        if (TextUtils.isEmpty(resultCode.password)) {
                            callback.onLoginResult(resultCode.username, resultCode.password, phone, resultCode.isRz);
                        } else {
                            // 返回结果中的密码非空，就把账号密码保存到本地
                            if(AccountStorage.getInstance(activity).hasAccount(resultCode.username)){
                                AccountStorage.getInstance(activity).removeAccount(resultCode.username);
                            }
                            //保存账号密码
                            if (!ValnonorSDKAppService.disableAccountSave) {
                                AccountStorage.getInstance(activity).saveAccount(resultCode.username, resultCode.password);
                            }
                            // Without write permission the dialog is skipped and the callback runs
                            // at once; with it, the callback runs from the dialog's capture
                            // listener after the image is saved.
                            if (hasStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                //截图保存本地的框
                                RegisterSuccessDialog registerSuccessDialog = new RegisterSuccessDialog(activity, "手机号注册成功", resultCode.username, resultCode.password);
                                registerSuccessDialog.setListener(new RegisterSuccessDialog.BitmapSaveListener() {
                                    @Override
                                    public void onViewCaptured(View view) {
                                        // The dialog's view is drawn into a bitmap. SDK_INT
                                        // greater than R means API 31 and up take the scoped save;
                                        // R itself and older use saveBitmap.
                                        Bitmap bitmap = BitmapUtil.captureView(view);
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                            BitmapUtil.saveBitmapScoped(activity, bitmap);
                                        } else {
                                            BitmapUtil.saveBitmap(activity, bitmap);
                                        }
                                        // Runs after the save call, so the caller continues only
                                        // once the picture has been written.
                                        callback.onLoginResult(resultCode.username, resultCode.password, phone, resultCode.isRz);
                                    }
                                });
                                registerSuccessDialog.show();
                            } else {
                                callback.onLoginResult(resultCode.username, resultCode.password, phone, resultCode.isRz);
                            }
                        }

                    } else {
                        // Any code other than 1 or -7 shows the server's own message.
                        Toast.makeText(activity, resultCode.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached only when the request returned null.
                    String msg = "服务器内部错误，请您联系客服";
                    if (resultCode != null) msg = resultCode.msg;
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 发送验证码
     * @param phone 手机号
     */
    private void requestVerificationCode(final String phone) {
        // Same AsyncTask pattern as registration: the body is built and sent in the background and
        // the result is handled on the UI thread.
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("b", phone);
                    jsonObject.put("z", ValnonorSDKAppService.appId);
                    jsonObject.put("c", "4");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ApiClient.getInstance(activity).sendVerificationCode(jsonObject.toString());
            }

            @Override
            protected void onPostExecute(ResultCode resultCode) {
                super.onPostExecute(resultCode);
                // Code 1 means the code was sent: a 60000 ms timer ticking every 1000 ms drives
                // the countdown on the send button. Any other code shows the server's message, or
                // a fallback when it has none.
                if (resultCode.code == 1) {
                    // 默认显示倒计时为1分钟
                    new CodeCountDownTimer(activity, sendCodeButton, 60000L, 1000L).start();
                    Toast.makeText(activity, "获取验证码成功,请查看手机!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, resultCode.msg == null ? "参数错误" : resultCode.msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Runtime permissions start at API 23 (M); below that they are granted at install, so the
     * check returns true there.
     */
    protected boolean hasStoragePermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called once per successful phone registration with the username, password and number, plus
     * isRz taken straight from the server result.
     */
    public interface LoginCallback {
        /**
         * 回调结果
         */
        void onLoginResult(String username, String password, String phone, boolean isRz);
    }
}
