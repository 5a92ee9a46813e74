/*
 * Builds the account-and-password login form from a layout resource and wires every control in the
 * constructor, so the view is ready as soon as it is constructed and getRootView hands it to the
 * host. A login reaches the caller's listener only after the agreement toggle is on and both
 * fields are non-empty. The arrow beside the username field opens a popup listing accounts read
 * fresh from AccountStorage on each opening. The popup, its ListView and the adapter are made once
 * and reused, and the adapter reads the shared userList field, so deletions show at once. The
 * agreement and privacy links open FloatWebActivity with a title and an address.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.domain.ValnonorUserInfo;
import com.valnonor.sdk.floatwindow.FloatWebActivity;
import com.valnonor.sdk.ui.LoginActivity;
import com.valnonor.sdk.util.MResource;

import app.util.DensityUtil;

import app.data.AccountStorage;

import java.util.List;

/**
 * 普通登陆输入界面
 */

public class OrdinaryLoginView {
    /**
     * Host activity, used to inflate layouts, resolve resource ids by name, show toasts and start
     * activities.
     */
    private final Activity activity;
    private final View rootView;
    /*忘记密码入口*/
    private final TextView forgotPasswordLink;
    /*密码输入框*/
    private final EditText passwordInput;
    /*用户名输入框*/
    private final EditText usernameInput;
    private final ImageView accountSelector;
    private final TextView submitButton;
    /**
     * Starts false, so submit only shows a toast until the agreement image has been tapped once;
     * each tap flips it.
     */
    private boolean agreed = false;
    private final ImageView agreeCheckbox;
    private final TextView userAgreementLink;
    private final TextView privacyLink;
    /**
     * Replaced from AccountStorage each time the dropdown opens; the adapter rows and their delete
     * buttons read and shrink this same list.
     */
    private List<ValnonorUserInfo> userList;
    /**
     * Created lazily on the first opening that finds saved accounts, then kept for later openings;
     * null until then.
     */
    private PopupWindow popupWindow;
    private AccountListAdapter adapter;
    private boolean autoFilled = false;
    private ValnonorUserInfo selectedUser;
    private boolean portrait;

    /**
     * Each view found here gets a listener or is read straight away, so the layout must provide
     * every id looked up by name through MResource.
     */
    public OrdinaryLoginView(final Activity activity, final LoginActivity.AccountLoginListener callback) {
        this.activity = activity;
        // 加载普通登录视图布局
        rootView = activity.getLayoutInflater().inflate(
                MResource.getIdByName(activity, "layout", "login_ordinary"),
                null);
        // 查找忘记密码按钮
        forgotPasswordLink = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "iv_pwdishow"));
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击后打开忘记密码页面
                openWebPage("忘记密码", "https://sdk.gamesdk.example/appview/User/forgetpwd");
            }
        });
        // 获取用户密码输入框
        passwordInput = (EditText) rootView.findViewById(MResource.getIdByName(activity, "id", "et_password"));
        // 获取用户名输入框
        usernameInput = (EditText) rootView.findViewById(MResource.getIdByName(activity, "id", "et_username"));
        // 判断是否为竖屏状态
        portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // 获取用户选择下拉框
        accountSelector = (ImageView) rootView.findViewById(MResource.getIdByName(activity, "id", "iv_userselect"));
        accountSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击后显示已登陆账号列表
                showAccountDropdown(v);
            }
        });

        // 获取登陆确认按钮
        submitButton = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "sumbit"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击登陆确认按钮后
                if (!agreed) {
                    Toast.makeText(activity, "请先同意用户隐私协议", Toast.LENGTH_SHORT).show();
                } else {
                    if (passwordInput.getText().toString().equals("")) {
                        Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
                    } else {
                        if (usernameInput.getText().toString().equals("")) {
                            Toast.makeText(activity, "请输入用户名", Toast.LENGTH_SHORT).show();
                        } else {
                            callback.onLogin(usernameInput.getText().toString(),passwordInput.getText().toString());
                    }
                }
            }
        }
        });

        // 查找用户协议复选框
        agreeCheckbox = (ImageView) rootView.findViewById(MResource.getIdByName(activity, "id", "iv_agree"));
        agreeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 是否已同意协议，同意后设置为选中状态
                if (agreed) {
                    agreed = false;
                    agreeCheckbox.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_corner_square"));
                } else {
                    agreed = true;
                    agreeCheckbox.setImageResource(MResource.getIdByName(activity, "drawable", "valnonor_crossout"));
                }
            }
        });

        // 查找用户协议位置
        userAgreementLink = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "tv_user_aggrement"));
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开协议页面
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "用户协议");
                // 跳转到用户协议
                intent.putExtra("url", "https://oss.gamesdk.example/xieyi/yhxy.html");
                activity.startActivity(intent);
            }
        });

        // 查找隐私协议位置
        privacyLink = (TextView) rootView.findViewById(MResource.getIdByName(activity, "id", "tv_privacy"));
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开协议页面
                Intent intent = new Intent(activity, FloatWebActivity.class);
                intent.putExtra("title", "隐私政策");
                // 跳转到隐私政策
                intent.putExtra("url", "https://oss.gamesdk.example/xieyi/ysxy.html");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * 显示已保存账号的下拉列表
     */
    private void showAccountDropdown(View v) {
        // 判断如果已显示就隐藏到界面中
        if (popupWindow != null && popupWindow.isShowing()) {
            // A tap while the list is showing only closes it; otherwise the accounts are reloaded
            // and the list is shown again.
            popupWindow.dismiss();
        } else {
            // 如果已注册账号列表存在
            if (userList != null) {
                // 清除所有已注册账号
                userList.clear();
            }
            // 获取本地保存的账号
            userList = AccountStorage.getInstance(activity).getAccounts();
            // With no saved accounts no popup is shown at all, and the click does nothing else.
            if (userList == null || userList.size() == 0) {
                return;
            }
            // One adapter serves every opening; it reads userList through the outer instance, so
            // it needs no new data when the list is replaced.
            if (adapter == null) {
                adapter = new AccountListAdapter();
            }

            // 设置popupWindow的宽度为密码输入框宽度加70
            int width = passwordInput.getWidth() + 70;

            /*如果已注册账号弹出列表没有被创建，就创建一个新的，并且显示*/
            if (popupWindow == null) {
                // The popup and its list are built only on the first opening, so the width given
                // to the PopupWindow constructor is the one measured then, while the offset below
                // uses the width measured on each opening.
                View view = activity.getLayoutInflater().inflate(
                        MResource.getIdByName(activity, "layout", "valnonor_pw_list"), null);
                ListView accountListView = (ListView) view.findViewById(MResource.getIdByName(activity, "id", "lv_pw"));

                // A transparent cache colour hint keeps the list from painting an opaque
                // background while scrolling inside the transparent popup.
                accountListView.setCacheColorHint(Color.TRANSPARENT);
                accountListView.setAdapter(adapter);
                accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 隐藏选择账号的列表
                        popupWindow.dismiss();
                        // 设置当前选中的账号信息
                        selectedUser = userList.get(position);
                        // 将选定的用户名自动填写到输入框中和密码输入框中
                        usernameInput.setText(selectedUser.username);
                        // Fills both fields with the saved pair, so pressing submit right after
                        // picking logs in with the stored password.
                        passwordInput.setText(selectedUser.password);
                        usernameInput.setEnabled(true);
                    }
                });
                // Focusable, with a background drawable set, so a touch outside the popup or the
                // back key closes it; the drawable is transparent, so only the item layout is
                // visible.
                popupWindow = new PopupWindow(view, width, WindowManager.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setContentView(view);
            }
            // Refreshes the rows before each showing because userList was replaced above. For the
            // offset below: a 500 px password field gives a width of 570, and if dip2px turns 42
            // dp into 84 px the popup is shifted 486 px left of the arrow's left edge.
            adapter.notifyDataSetChanged();
            // 弹出框向左偏移（宽度减去42dp）
            popupWindow.showAsDropDown(v, -width + DensityUtil.dip2px(activity, 42.0F), 0);
        }
    }

    /**
     * The inflated form, for the host to place in its own layout.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Overwrites both fields with no checks; the agreement flag is left as it is, so submit still
     * requires it.
     */
    public void fillCredentials(String username, String password) {
        usernameInput.setText(username);
        passwordInput.setText(password);
    }

    // 打开外置页面
    public void openWebPage(String title, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets the page start in a new task rather than on top of the login
        // activity's task.
        Intent intent = new Intent(activity, FloatWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 配置已注册账号显示和删除按钮
     */
    private class AccountListAdapter extends BaseAdapter {
        /**
         * Holds only the delete view of the row bound last; each row's listener captures its own
         * position instead of reading this field.
         */
        private ImageView ibDelete;

        @Override
        public int getCount() {
            // Counts the outer userList directly, so after a delete the row count drops once
            // notifyDataSetChanged runs.
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated views, but the ids are looked up and the listener
            // is set again on every bind, so a reused row always acts on its new position.
            if (convertView == null) {
                convertView = View.inflate(activity, MResource.getIdByName(activity, "layout", "valnonor_pw_list_item"), null);
            }
            // 显示用户名
            TextView usernameText = (TextView) convertView.findViewById(MResource.getIdByName(activity, "id", "tv_username"));
            // 删除按钮
            this.ibDelete = (ImageView) convertView.findViewById(MResource.getIdByName(activity, "id", "ib_delete"));

            // 点击后删除相应的列表
            this.ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the row being deleted is the account now in the username field (compared
                    // after trimming), both fields are cleared so its password does not stay
                    // filled in.
                    if (usernameInput.getText().toString().trim().equals(userList.get(position).username)) {
                        usernameInput.setText("");
                        passwordInput.setText("");
                    }
                    // Removes from storage first, then from the list. The position was captured at
                    // bind time; after the refresh below rows rebind, so with three rows, deleting
                    // row 1 makes the former row 2 appear at position 1.
                    AccountStorage.getInstance(activity).removeAccount(userList.get(position).username);
                    // 移除对应的账号列表
                    userList.remove(position);
                    // When the last account goes, the popup closes; the next tap reloads from
                    // storage, finds none and shows nothing.
                    if (userList.size() == 0) {
                        popupWindow.dismiss();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            usernameText.setText(userList.get(position).username);
            return convertView;
        }
    }
}
