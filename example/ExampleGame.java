/*
 * Plays one game session under Robolectric against a local stub backend: sign in, show the
 * floating button, then open the payment screen and pay with its first channel. The SDK's static
 * settings and ApiClient.baseUrl are set first, because every later request reads them. Each step
 * waits with waitUntil for the asynchronous loading or finishing it triggered, and only then reads
 * what the screen shows. The shared screen field decides which activity view() and text() look ids
 * up in, so it is switched as each new activity is built.
 */
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.domain.OrderInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.ApiClient;
import backend.StubBackend;
import ui.FloatView;

import static backend.SdkTest.waitUntil;

/**
 * A short example game under Robolectric: it does what a game does with the SDK, against the stub
 * backend, and prints what each screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * The activity whose views view() and text() search; it is reassigned from the login screen to
     * the payment screen.
     */
    private Activity screen;

    private View view(String id) {
        // Resolves the id by its resource name in the current screen's package at run time, so the
        // test needs no generated R class.
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void play() throws Exception {
        StubBackend backend = new StubBackend();
        // Set before the first request, since ApiClient reads baseUrl each time it posts.
        ApiClient.baseUrl = backend.start();
        System.out.println("Stub backend at " + ApiClient.baseUrl);
        // ApiClient sends these global ids in the login and payment bodies, so they must be set
        // before signing in.
        ValnonorSDKAppService.gameId = "game01";
        ValnonorSDKAppService.appId = "app01";
        ValnonorSDKAppService.agentId = "agent01";

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen = login;
        ((EditText) view("et_username")).setText("player01");
        ((EditText) view("et_password")).setText("pass0101");
        // Ticks the agreement view before submitting the filled-in name and password.
        view("iv_agree").performClick();
        view("sumbit").performClick();
        // The login screen finishing is taken as the sign-in being complete; userInfo is read only
        // after this.
        waitUntil(login::isFinishing);
        System.out.println("Signed in: " + ValnonorSDKAppService.userInfo.username
                + " (sub-account " + ValnonorSDKAppService.userInfo.subUsername + ")");

        FloatView.getInstance(Robolectric.setupActivity(Activity.class));
        System.out.println("Floating button shown");

        // A static listener, so it is set before the payment screen is built and is there when the
        // payment completes.
        ChargeActivity.paymentListener = new OnPaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                System.out.println("paymentSuccess: " + info.msg + ", " + info.money + " yuan, sub-account " + info.subUserName);
            }

            @Override
            public void paymentError(PaymentErrorMsg error) {
                System.out.println("paymentError: " + error.code + " " + error.msg);
            }
        };
        OrderInfo order = new OrderInfo();
        // Original and real price are equal, so the order itself carries no discount of 30.
        order.originalPrice = 30;
        order.realPrice = 30;
        order.productName = "60钻石";
        order.roleId = "role1";
        order.serverId = "s1";
        order.cpOderId = "cp-0001";
        final ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent()
                .putExtra("order_info", order).putExtra("is_bybt_ratio", "0.9")
                .putExtra("is_open_flb", true).putExtra("is_open_bybt", true)).setup().get();
        screen = charge;
        final ViewGroup channels = (ViewGroup) view("lv_pay");
        // Channels and the balance text both load in the background; the test waits until both are
        // on screen before printing.
        waitUntil(() -> channels.getChildCount() > 0 && !text("tv_ptb").isEmpty());
        System.out.println("Payment screen: " + text("price") + ", to pay " + text("tv_real_momey"));
        System.out.println("  " + text("tv_username") + " " + text("tv_ptb") + ", " + text("tv_flb") + ", " + text("tv_djq"));
        ExpandableListAdapter coupons = ((ExpandableListView) view("deduction_elv")).getExpandableListAdapter();
        // The coupons are the children of group 0 of the deduction list's adapter.
        for (int i = 0; i < coupons.getChildrenCount(0); i++) {
            DeductionInfo coupon = (DeductionInfo) coupons.getChild(0, i);
            System.out.println("  coupon " + coupon.getCoupon_name() + " (" + coupon.getType() + ")" + (coupon.isSelect() ? ", chosen" : ""));
        }
        for (int i = 0; i < channels.getChildCount(); i++) {
            System.out.println("  channel " + ((TextView) channels.getChildAt(i).findViewById(
                    charge.getResources().getIdentifier("tv_paymethod", "id", charge.getPackageName()))).getText());
        }

        // Choosing the first channel brings up a confirmation dialog rather than paying at once.
        channels.getChildAt(0).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("Confirmation: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The positive button confirms; the payment screen then finishes, which the next wait
        // relies on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(charge::isFinishing);
        // Called on the test thread, so the balance comes from a fresh request rather than from
        // the screen.
        System.out.println("Payment finished; platform coin left: "
                + ApiClient.getInstance(charge).getUserAssets().getC().getUinfo().getPtb());
        // The stub backend is stopped only after the last request.
        backend.stop();
    }
}
