/*
 * Shows the user centre's home page: the signed-in name, the balances loaded in the background,
 * the phone-binding state and the links to coupons and account switching. The asset reply's user
 * info is kept in uinfo, and the phone line and the binding dialog both read it. Clicks are told
 * apart by view id, and each one opens a page, opens the dialog or signs the user out.
 */
package app.window;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.ValnonorUserInfo;
import com.valnonor.sdk.util.MResource;

import app.util.ApiClient;
import app.util.AppUtil;
import ui.FloatView;
import ui.PhoneBindDialog;

/**
 * The user centre's first page: the signed-in name and balances, binding a phone, the coupons
 * and switching account.
 */
class HomePage implements View.OnClickListener {
    private final Context context;
    private final View view;
    private final TextView assetsText;
    private final TextView bindPhoneText;
    /**
     * Null until the assets load succeeds; phone-binding clicks are ignored until then.
     */
    private MainfragmentResult.CBean.UinfoBean uinfo;

    HomePage(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "window_home"), null);
        AppUtil.setupTitleBar(context, view, "用户中心", this);
        ((TextView) find("tv_home_username")).setText("账号：" + ValnonorSDKAppService.userInfo.username);
        assetsText = (TextView) find("tv_home_assets");
        bindPhoneText = (TextView) find("tv_bind_phone");
        bindPhoneText.setOnClickListener(this);
        find("tv_coupon").setOnClickListener(this);
        find("tv_switch_account").setOnClickListener(this);
        // Loaded once per page; opening the page again builds a new HomePage and loads again.
        loadAssets();
    }

    View getView() {
        return view;
    }

    private View find(String id) {
        return view.findViewById(MResource.getIdByName(context, "id", id));
    }

    private void loadAssets() {
        new AsyncTask<Void, Void, MainfragmentResult>() {
            @Override
            protected MainfragmentResult doInBackground(Void... voids) {
                return ApiClient.getInstance(context).getUserAssets();
            }

            @Override
            protected void onPostExecute(MainfragmentResult result) {
                // getUserAssets never returns null; on failure its message is shown and uinfo
                // stays null.
                if (!"1".equals(result.getA())) {
                    assetsText.setText(result.getB());
                    return;
                }
                uinfo = result.getC().getUinfo();
                assetsText.setText("平台币：" + uinfo.getPtb() + "  代金券：" + uinfo.getDjq() + "  福利币：" + uinfo.getFlb());
                showPhone();
            }
        }.execute();
    }

    private void showPhone() {
        // A mobile value of "1" counts as bound and shows the number; anything else offers
        // binding.
        bindPhoneText.setText("1".equals(uinfo.getMobile()) ? "已绑定手机：" + uinfo.getPhone() : "绑定手机");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == MResource.getIdByName(context, "id", "back")) {
            WindowHelper.goBack();
        } else if (id == MResource.getIdByName(context, "id", "close")) {
            WindowHelper.closeAll();
        } else if (id == MResource.getIdByName(context, "id", "tv_bind_phone")) {
            // The dialog opens only when the assets have loaded and no phone is bound yet.
            if (uinfo != null && !"1".equals(uinfo.getMobile())) {
                WindowHelper.show(PhoneBindDialog.create(context, uinfo, uinfo.getPhone(), new HamePageMessage() {
                    @Override
                    public void sendMessage(boolean success) {
                        if (success) {
                            // Redraws from uinfo, the same object that was handed to the dialog.
                            showPhone();
                        }
                    }
                }));
            }
        } else if (id == MResource.getIdByName(context, "id", "tv_coupon")) {
            // A new CouponPage each time, so its list is fetched again.
            WindowHelper.show(new CouponPage(context).getView());
        } else if (id == MResource.getIdByName(context, "id", "tv_switch_account")) {
            // Windows close first; userInfo is then replaced with an empty object, not null,
            // before the game's logout listener is told, if one is set.
            WindowHelper.closeAll();
            ValnonorSDKAppService.userInfo = new ValnonorUserInfo();
            if (FloatView.logoutListener != null) {
                FloatView.logoutListener.onLogout();
            }
        }
    }
}
