/*
 * Runs ChargeActivity under Robolectric against the backend. Each test opens the screen for a test
 * account and order, taps coupons, switches and pay channels, and checks the shown prices, toasts
 * and callbacks sent to the static ChargeActivity.paymentListener. Gateway payments complete when
 * the test marks the order paid on the backend and then makes the activity query again, through a
 * resume, a returned result or a dialog button. open can be called several times in one test; each
 * call replaces controller and activity, and the helpers always act on the latest one. The amounts
 * rest on player01's data: 1000 platform coin, 15 welfare coin, 200 voucher and a default 10-off
 * coupon.
 */
package com.valnonor.sdk.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.cloud.game.agent.sdk.GameSDK;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.domain.OrderInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.coupon.DeductionListAdapter;
import app.util.ApiClient;
import backend.SdkTest;
import dialog.IdentifyDialog;
import dialog.QrPayDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest extends SdkTest {
    /**
     * Filled by the listener in call order, so index 0 is the test's first callback.
     */
    private final List<PaymentCallbackInfo> successes = new ArrayList<>();
    private final List<PaymentErrorMsg> errors = new ArrayList<>();
    private ActivityController<ChargeActivity> controller;
    private ChargeActivity activity;

    @Before
    public void listen() {
        // The listener is static, so it is set again before each test to keep one test's callbacks
        // out of another's lists.
        ChargeActivity.paymentListener = new OnPaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                successes.add(info);
            }

            @Override
            public void paymentError(PaymentErrorMsg error) {
                errors.add(error);
            }
        };
        // GameSDK.messages is static and keeps cloud-game events across tests unless cleared.
        GameSDK.messages.clear();
    }

    /** Opens the payment screen for a signed-in account, as a game does, and waits for its data. */
    private void open(String username, double price, double discount, boolean openFlb, boolean openSubsidy) throws Exception {
        ValnonorSDKAppService.userInfo.username = username;
        ValnonorSDKAppService.userInfo.subUsername = username + "_1";
        OrderInfo order = new OrderInfo();
        order.originalPrice = price;
        order.realPrice = price;
        order.discount = discount;
        order.productName = "60钻石";
        order.roleId = "role1";
        order.serverId = "s1";
        order.cpOderId = "cp-1";
        // is_bybt_ratio "0.9" is the subsidy ratio behind the "减免10%" text. The two booleans
        // decide whether the welfare-coin and subsidy rows appear.
        Intent intent = new Intent().putExtra("order_info", order).putExtra("is_bybt_ratio", "0.9")
                .putExtra("is_open_flb", openFlb).putExtra("is_open_bybt", openSubsidy);
        controller = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
        activity = controller.get();
        // The screen is ready once all six channel rows exist and the platform-coin balance is
        // filled in, since both come from the backend.
        waitUntil(() -> ((ViewGroup) view("lv_pay")).getChildCount() == 6 && !text("tv_ptb").isEmpty());
        settle();
    }

    private void open(String username, double price) throws Exception {
        // Default order: no discount, with both welfare coin and subsidy offered.
        open(username, price, 1, true, true);
    }

    private View view(String id) {
        // Ids are resolved by name through getIdentifier, so a renamed id shows up here as a null
        // view rather than as a compile error.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a pay channel by its place: 0 platform coin, 1 vouchers, 2 WeChat, 3 Alipay, 4 Alipay H5, 5 QR. */
    private void pay(int channel) {
        ((ViewGroup) view("lv_pay")).getChildAt(channel).performClick();
    }

    private void tapCoupon(int position) {
        ExpandableListView list = (ExpandableListView) view("deduction_elv");
        // Flat position 0 is the group header, so once group 0 is expanded the coupon at position
        // p sits at p + 1.
        list.expandGroup(0);
        list.performItemClick(null, position + 1, 0);
    }

    private void confirm(int button) throws Exception {
        // Waits until the latest alert has the wanted button, since the dialog can appear only
        // after queued work runs.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getButton(button) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void orderShownWithBalances() throws Exception {
        // A discount of 0.85 shows as "(8.5折)", which is the discount times ten.
        open("player01", 30, 0.85, true, true);
        assertEquals("￥30.0", text("price"));
        assertEquals("(8.5折)", text("tv_discount"));
        assertEquals("player01,您当前拥有", text("tv_username"));
        assertEquals("1000.0平台币", text("tv_ptb"));
        assertEquals("15.0福利币", text("tv_flb"));
        assertEquals("200.0代金券", text("tv_djq"));
        assertTrue(text("tv_subsidy").contains("减免10%"));
        assertEquals(View.VISIBLE, view("rl_flb").getVisibility());

        // poor0101 with welfare coin and subsidy turned off shows no discount text and hides the
        // welfare-coin row, the subsidy row and both the welfare and voucher balances.
        open("poor0101", 30, 1, false, false);
        assertEquals("", text("tv_discount"));
        assertEquals(View.GONE, view("rl_flb").getVisibility());
        assertEquals(View.GONE, view("rl_baiyi").getVisibility());
        assertEquals(View.GONE, view("tv_flb").getVisibility());
        assertEquals(View.GONE, view("tv_djq").getVisibility());
    }

    @Test
    public void couponsChooseAndReprice() throws Exception {
        open("player01", 60);
        ExpandableListView list = (ExpandableListView) view("deduction_elv");
        // Builds a fresh group header from the adapter to read the coupon count and the amount of
        // the coupon chosen by default.
        View header = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("2张可用", ((TextView) header.findViewById(activity.getResources().getIdentifier("tv_deduction_count", "id", activity.getPackageName()))).getText().toString());
        assertEquals("-￥10.0", ((TextView) header.findViewById(activity.getResources().getIdentifier("tv_deduction_money", "id", activity.getPackageName()))).getText().toString());
        // 60 less the default 10-off coupon gives 50.
        assertEquals("￥50.0", text("tv_real_momey"));
        // Tapping the second coupon replaces the first and gives 30; tapping it again drops it and
        // the full 60 shows.
        tapCoupon(1);
        assertEquals("￥30.0", text("tv_real_momey"));
        tapCoupon(1);
        assertEquals("￥60.0", text("tv_real_momey"));
        // a row reused for an expired coupon shows that coupon's own validity
        long soon = System.currentTimeMillis() / 1000 + 7200;
        // The second entry's end_time is in the past, so its row must show av_time instead of the
        // time left.
        DeductionListAdapter adapter = new DeductionListAdapter(null, Arrays.asList(new Gson().fromJson("[{av:'1',type:'本游戏',end_time:" + soon
                + "},{av:'0',type:'本游戏',end_time:1600000000,av_time:'2020-09-13'}]", DeductionInfo[].class)));
        View row = adapter.getChildView(0, 0, false, null, list);
        TextView time = (TextView) row.findViewById(activity.getResources().getIdentifier("deduction_time", "id", activity.getPackageName()));
        assertEquals("1小时后过期", time.getText().toString());
        // Passing the first row back as convertView makes the adapter reuse it, so the same
        // TextView must be overwritten with the expired coupon's date.
        adapter.getChildView(0, 1, false, row, list);
        assertEquals("2020-09-13", time.getText().toString());

        // A 20 order still lists both coupons but takes neither off.
        open("player01", 20);
        assertEquals("￥20.0", text("tv_real_momey"));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void priceRules() throws Exception {
        open("player01", 30, 0.8, true, true);
        // 16 matches the default coupon being applied before the discount: (30 − 10) × 0.8 = 16.
        assertEquals("￥16.0", text("tv_real_momey"));
        open("poor0101", 33.333, 0.9, true, true);
        // 33.333 × 0.9 = 29.9997, which is shown rounded as 30.0.
        assertEquals("￥30.0", text("tv_real_momey"));
    }

    @Test
    public void flbSwitch() throws Exception {
        open("player01", 30);
        view("iv_switch_flb").performClick();
        // Turning welfare coin on takes all 15 off: 30 − 10 − 15 = 5.
        assertEquals("-￥15.0", text("tv_flb_deduction"));
        assertEquals("￥5.0", text("tv_real_momey"));
        tapCoupon(0);
        // Dropping the default coupon leaves 30 − 15 = 15.
        assertEquals("￥15.0", text("tv_real_momey"));

        open("player01", 12);
        view("iv_switch_flb").performClick();
        // On a 12 order the welfare coin is capped at the price, so 12 comes off and nothing is
        // left to pay. The channel list hides and the lone pay button shows.
        assertEquals("-￥12.0", text("tv_flb_deduction"));
        assertEquals(View.GONE, view("rl_pay_way").getVisibility());
        assertEquals(View.VISIBLE, view("btn_pay").getVisibility());

        open("player01", 60);
        // The second coupon does not allow welfare coin, so the switch only shows a toast and the
        // deduction stays 0.
        tapCoupon(1);
        view("iv_switch_flb").performClick();
        assertEquals("此抵用券不支持福利币", ShadowToast.getTextOfLatestToast());
        assertEquals("-￥0.0", text("tv_flb_deduction"));

        open("lucky001", 30);
        view("iv_switch_flb").performClick();
        // lucky001's order is already at zero, so turning welfare coin on is refused with a toast.
        assertEquals("需花费金额已经为0，不需要在抵扣了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subsidySwitch() throws Exception {
        open("player01", 30);
        // With subsidy on the price is 30 × 0.9 = 27, with 3 off and no coupon counted. Turning it
        // off again returns the 20 from the default coupon.
        view("iv_subsidy").performClick();
        assertEquals("￥27.0", text("tv_real_momey"));
        assertEquals("-￥3.0", text("tv_subsidy_count"));
        view("iv_subsidy").performClick();
        assertEquals("￥20.0", text("tv_real_momey"));
        assertEquals("-￥0.0", text("tv_subsidy_count"));
    }

    @Test
    public void channelsShowWithIcons() throws Exception {
        open("player01", 30);
        ViewGroup list = (ViewGroup) view("lv_pay");
        // The names and icons must follow the same order the pay helper taps by.
        String[] names = {"平台币", "代金券", "微信", "支付宝", "支付宝H5", "扫码支付"};
        for (int i = 0; i < names.length; i++) {
            View item = list.getChildAt(i);
            assertEquals(names[i], ((TextView) item.findViewById(activity.getResources().getIdentifier("tv_paymethod", "id", activity.getPackageName()))).getText().toString());
            assertNotNull(((ImageView) item.findViewById(activity.getResources().getIdentifier("iv_payicon", "id", activity.getPackageName()))).getDrawable());
        }
    }

    @Test
    public void platformCoin() throws Exception {
        open("player01", 30);
        pay(0);
        // Cancelling the confirmation must pay nothing, report nothing and leave the screen open.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertTrue(successes.isEmpty() && errors.isEmpty());
        assertFalse(activity.isFinishing());
        pay(0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(activity::isFinishing);
        // 20 is the 30 order less the 10-off coupon. The payment takes 200 coins from 1000 and
        // uses one of the two coupons for 30.
        assertEquals(20.0, successes.get(0).money, 0);
        assertEquals("player01_1", successes.get(0).subUserName);
        assertEquals(800.0, ApiClient.getInstance(activity).getUserAssets().getC().getUinfo().getPtb(), 0);
        assertEquals(0, ApiClient.getInstance(activity).getDeductionList(new JSONObject().put("z", "player01").put("mm", 30).toString()).size() - 1);

        // poor0101 lacks the coins, so the refusal is a toast.
        open("poor0101", 30);
        pay(0);
        assertEquals("平台币不足！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vouchers() throws Exception {
        open("player01", 30);
        pay(1);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(activity::isFinishing);
        assertEquals(1, successes.size());
        // The 20 payment comes out of the 200 voucher balance, leaving 180.
        assertEquals(180.0, ApiClient.getInstance(activity).getUserAssets().getC().getUinfo().getDjq(), 0);

        open("player01", 60);
        // A coupon that excludes vouchers blocks the voucher channel with a toast, and the screen
        // stays open.
        tapCoupon(1);
        pay(1);
        assertEquals("此抵扣券不支持代金券，请重新选择抵扣券", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void weChatPageThenOrderQuery() throws Exception {
        open("player01", 30);
        pay(2);
        WebView webView = (WebView) view("wv_content");
        // The WeChat page loads in the screen's own WebView and sends a Referer header.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(ApiClient.baseUrl + "page/wx"));
        assertEquals("http://www.gamebox.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        // Pausing and resuming makes the screen query the order. Since it is still unpaid, the
        // screen finishes with the failure message.
        controller.pause().resume();
        settle();
        waitUntil(activity::isFinishing);
        assertEquals("充值失败", errors.get(0).msg);

        // The next payment must create a new order, and waiting for a changed id keeps markPaid
        // from marking the old one.
        String unpaid = backend.lastOrderId();
        open("player01", 30);
        pay(2);
        waitUntil(() -> !backend.lastOrderId().equals(unpaid));
        backend.markPaid(backend.lastOrderId());
        controller.pause().resume();
        settle();
        waitUntil(activity::isFinishing);
        assertEquals("充值成功", successes.get(0).msg);
    }

    @Test
    public void alipayApp() throws Exception {
        open("player01", 30);
        pay(3);
        waitUntil(() -> !errors.isEmpty());
        // With no answer queued, the PayTask used here reports 6001, which reaches the listener as
        // an error.
        assertEquals(6001, errors.get(0).code);
        waitUntil(activity::isFinishing);

        // Queues a 9000 answer for the next PayTask call, which the screen passes on as a success.
        PayTask.answerNext("9000", "支付成功");
        open("player01", 30);
        pay(3);
        waitUntil(() -> !successes.isEmpty());
        assertEquals("支付成功", successes.get(0).msg);
    }

    @Test
    public void alipayH5() throws Exception {
        open("player01", 30);
        pay(4);
        // The H5 flow starts AlipayH5WebActivity for a result, with the order page in its url
        // extra.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AlipayH5WebActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url.startsWith(ApiClient.baseUrl + "page/zfb"));

        AlipayH5WebActivity page = Robolectric.buildActivity(AlipayH5WebActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(page.getResources().getIdentifier("wv_web", "id", page.getPackageName()));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Finishing the pay page itself keeps the web activity open. Reaching page/return sets
        // RESULT_FINISHED.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(page.isFinishing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ApiClient.baseUrl + "page/return");
        assertEquals(AlipayH5WebActivity.RESULT_FINISHED, shadowOf(page).getResultCode());

        backend.markPaid(backend.lastOrderId());
        // Hands that result back to ChargeActivity, which queries the now-paid order and reports
        // success.
        shadowOf(activity).receiveResult(intent, AlipayH5WebActivity.RESULT_FINISHED, null);
        settle();
        waitUntil(activity::isFinishing);
        assertEquals("充值成功", successes.get(0).msg);
    }

    @Test
    public void qrCode() throws Exception {
        open("player01", 30);
        pay(5);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QrPayDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must draw a QR image. Its complete button then queries the order, which the
        // test marked paid just before.
        assertNotNull(((ImageView) dialog.findViewById(activity.getResources().getIdentifier("iv_qr", "id", activity.getPackageName()))).getDrawable());
        backend.markPaid(backend.lastOrderId());
        dialog.findViewById(activity.getResources().getIdentifier("btn_qr_complete", "id", activity.getPackageName())).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("充值成功", successes.get(0).msg);
    }

    @Test
    public void zeroPay() throws Exception {
        open("lucky001", 30);
        // lucky001's order opens at zero, so only the pay button remains.
        assertEquals("￥0", text("tv_real_momey").substring(0, 2));
        assertEquals(View.GONE, view("rl_pay_way").getVisibility());
        view("btn_pay").performClick();
        waitUntil(activity::isFinishing);
        assertEquals("支付成功", successes.get(0).msg);
    }

    @Test
    public void errorCodes() throws Exception {
        // newbie01 is unverified, so paying opens the identify dialog; a valid submission verifies
        // the account and closes the screen.
        open("newbie01", 30);
        pay(0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof IdentifyDialog);
        Dialog identify = ShadowDialog.getLatestDialog();
        ((EditText) identify.findViewById(activity.getResources().getIdentifier("et_real_name", "id", activity.getPackageName()))).setText("李四");
        ((EditText) identify.findViewById(activity.getResources().getIdentifier("et_id_number", "id", activity.getPackageName()))).setText("110101199001011234");
        identify.findViewById(activity.getResources().getIdentifier("btn_identify_submit", "id", activity.getPackageName())).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());

        // junior01 gets an under-18 alert, which keeps the screen open until its negative button
        // closes it.
        open("junior01", 30);
        pay(0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "您还未满18周岁".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(activity.isFinishing());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(activity::isFinishing);

        open("player01", 30);
        // With the backend down, a gateway payment closes the screen with the network-error toast.
        // The backend is then restarted and baseUrl reassigned, since start returns the new
        // address.
        backend.stop();
        pay(2);
        waitUntil(activity::isFinishing);
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        ApiClient.baseUrl = backend.start();

        errors.clear();
        open("player01", 30);
        // Leaving by the back arrow or the back key reports code -5 to the listener each time.
        view("iv_back").performClick();
        assertEquals(-5, errors.get(0).code);
        assertTrue(activity.isFinishing());
        open("player01", 30);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-5, errors.get(1).code);
    }

    @Test
    public void cloudGameHandsPaymentToHost() throws Exception {
        // In cloud-game mode the payment is handed to the host as a JSON event in
        // GameSDK.messages, with the channel under data.doubi. The screen itself reports failure
        // and closes.
        ValnonorSDKAppService.isCloudGame = true;
        open("player01", 30);
        pay(2);
        waitUntil(activity::isFinishing);
        JSONObject event = new JSONObject(GameSDK.messages.get(0));
        assertEquals("aiqu_game_pay_request", event.getString("event"));
        assertEquals("wx", event.getJSONObject("data").getString("doubi"));
        assertEquals("充值失败", errors.get(0).msg);

        open("player01", 30);
        // An Alipay H5 order goes the same way, carrying the order page in data.url.
        pay(4);
        waitUntil(activity::isFinishing);
        assertTrue(new JSONObject(GameSDK.messages.get(1)).getJSONObject("data").getString("url").contains("page/zfb"));
    }

    @Test
    public void fanliLinkOpensWebPage() throws Exception {
        open("player01", 30);
        view("charge_text_fanli").performClick();
        // With no box app installed, the link opens a web page that carries the agent id as tgid.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://m.gamebox.example/box?tgid=agent01", intent.getDataString());

        // Installs a package with a launcher activity, after which the same link launches that app
        // instead.
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.box.aiqu5536";
        box.activityInfo.name = "com.box.aiqu5536.Main";
        PackageInfo boxPackage = new PackageInfo();
        boxPackage.packageName = "com.box.aiqu5536";
        shadowOf(activity.getPackageManager()).installPackage(boxPackage);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.box.aiqu5536"), box);
        view("charge_text_fanli").performClick();
        assertEquals("com.box.aiqu5536", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
