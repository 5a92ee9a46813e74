/*
 * Drives the floating button and the account centre it opens through Robolectric against the test
 * backend, by touch gestures and clicks, waiting for asynchronous answers with waitUntil. Before
 * each test, setup clears FloatView's static singleton and WindowHelper's static page, signs in
 * player01 and builds a fresh button on a new activity. WindowHelper.windowView holds the centre
 * page being shown and is null while the centre is closed. The button's root is detached from its
 * parent while the centre is open and attached again when it closes. The helpers look views up by
 * resource name, either in the button's view or in the current page.
 */
package ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonor.sdk.ValnonorSDKAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.coupon.CouponListAdapter;
import app.util.ApiClient;
import app.window.WindowHelper;
import backend.SdkTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest extends SdkTest {
    private Activity game;
    private View button;

    /** A signed-in player in a game that shows the floating button, as after LoginActivity. */
    @Before
    public void showButton() throws Exception {
        // Clearing the private static instance makes getInstance build a new button for this
        // test's activity instead of reusing one left over from an earlier test.
        Field instance = FloatView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These statics outlive a test, so a page or listener left by one test would leak into the
        // next.
        WindowHelper.windowView = null;
        FloatView.logoutListener = null;
        ValnonorSDKAppService.userInfo.username = "player01";
        ValnonorSDKAppService.gameInfo.haveCoupon = true;
        game = Robolectric.setupActivity(Activity.class);
        FloatView.getInstance(game);
        button = view(null, "iv_float");
    }

    /**
     * Resolves the id name at runtime through getIdentifier. With a null root it searches
     * FloatView's private static floatView, read by reflection. A reflection failure is rethrown
     * as an AssertionError, so callers need no throws clause.
     */
    private View view(View root, String id) {
        int viewId = game.getResources().getIdentifier(id, "id", game.getPackageName());
        if (root != null) {
            return root.findViewById(viewId);
        }
        Field floatView;
        try {
            floatView = FloatView.class.getDeclaredField("floatView");
            floatView.setAccessible(true);
            return ((View) floatView.get(null)).findViewById(viewId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * If the centre is closed, windowView is null and view() falls back to searching the floating
     * button, so callers check windowView first, as buttonShowsFlagDocksAndHides does.
     */
    private String text(String id) {
        return ((TextView) view(WindowHelper.windowView, id)).getText().toString();
    }

    /**
     * The root is the view placed in the window, so its parent shows whether it is attached, and
     * its layout params carry the on-screen position.
     */
    private View floatRoot() {
        return button.getRootView();
    }

    /**
     * Down time and event time are the same instant, and the event goes straight to the button,
     * bypassing the window.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void openCentre() throws Exception {
        button.performClick();
        // The assets line is filled only once the asynchronous balance request answers, so it
        // marks the centre as fully loaded.
        waitUntil(() -> text("tv_home_assets").startsWith("平台币"));
    }

    @Test
    public void buttonShowsFlagDocksAndHides() throws Exception {
        assertNotNull(floatRoot().getParent());
        assertEquals(View.VISIBLE, view(null, "tv_flag").getVisibility());
        int width = game.getResources().getDisplayMetrics().widthPixels;
        // A drag that ends near the left edge docks the button there: x becomes -21 and the image
        // switches to the left-side drawable.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 5, 300);
        touch(MotionEvent.ACTION_UP, 5, 300);
        assertEquals(-21, ((WindowManager.LayoutParams) floatRoot().getLayoutParams()).x);
        assertEquals(game.getResources().getIdentifier("valnonor_fload_left", "drawable", game.getPackageName()),
                shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A drag that ends near the right edge docks it at x equal to the screen width.
        touch(MotionEvent.ACTION_MOVE, width - 5, 300);
        touch(MotionEvent.ACTION_UP, width - 5, 300);
        assertEquals(width, ((WindowManager.LayoutParams) floatRoot().getLayoutParams()).x);
        // a short drag over the button opens nothing; a tap opens the centre
        settle();
        // A 30-pixel move between down and up counts as a drag, not a tap, so the centre stays
        // closed.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 40, 10);
        touch(MotionEvent.ACTION_UP, 40, 10);
        settle();
        assertNull(WindowHelper.windowView);
        // Down and up at the same point is a tap. The condition checks windowView first, because
        // text() would otherwise search the button's own view.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        waitUntil(() -> WindowHelper.windowView != null && text("tv_home_assets").startsWith("平台币"));
        // hide closes any open page as well as hiding the button, and show makes the button
        // visible again.
        FloatView.hide();
        assertNull(WindowHelper.windowView);
        assertEquals(View.GONE, floatRoot().getVisibility());
        FloatView.show();
        assertEquals(View.VISIBLE, floatRoot().getVisibility());
    }

    @Test
    public void centreOpensWithBalancesAndCloses() throws Exception {
        openCentre();
        assertEquals("账号：player01", text("tv_home_username"));
        assertEquals("平台币：1000.0  代金券：200.0  福利币：15.0", text("tv_home_assets"));
        assertEquals("绑定手机", text("tv_bind_phone"));
        // While the centre is open, the button's root is out of the window.
        assertNull(floatRoot().getParent());
        view(WindowHelper.windowView, "close").performClick();
        assertNull(WindowHelper.windowView);
        assertNotNull(floatRoot().getParent());
    }

    @Test
    public void bindPhone() throws Exception {
        openCentre();
        View home = WindowHelper.windowView;
        view(home, "tv_bind_phone").performClick();
        View page = WindowHelper.windowView;
        // With an empty phone field, only a toast appears.
        view(page, "btn_get_identifycode").performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) view(page, "phone_et")).setText("13900000002");
        view(page, "btn_get_identifycode").performClick();
        // A disabled button shows that the code request went out.
        waitUntil(() -> !view(page, "btn_get_identifycode").isEnabled());
        ((EditText) view(page, "et_yzm")).setText("000000");
        // The wrong code gets "验证码错误" and the page stays open. The backend's useCode keeps the
        // sent code valid after a wrong guess, so the real code still works below.
        view(page, "sumbit").performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page, WindowHelper.windowView);
        ((EditText) view(page, "et_yzm")).setText(backend.codeFor("13900000002"));
        view(page, "sumbit").performClick();
        waitUntil(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        // Success returns to the same home view object and refreshes its bind label.
        assertEquals(home, WindowHelper.windowView);
        assertEquals("已绑定手机：13900000002", text("tv_bind_phone"));
        // The backend sends mobile "1" once the account has a non-empty phone, and "0" otherwise.
        assertEquals("1", ApiClient.getInstance(game).getUserAssets().getC().getUinfo().getMobile());
    }

    @Test
    public void pageStackBackAndClose() throws Exception {
        openCentre();
        View home = WindowHelper.windowView;
        view(home, "tv_bind_phone").performClick();
        // Back from a sub-page returns to home. Nothing was bound, so the label keeps its unbound
        // text.
        view(WindowHelper.windowView, "back").performClick();
        assertEquals(home, WindowHelper.windowView);
        assertEquals("绑定手机", text("tv_bind_phone"));
        view(home, "tv_coupon").performClick();
        // Close on a sub-page shuts the whole centre, not just that page.
        view(WindowHelper.windowView, "close").performClick();
        assertNull(WindowHelper.windowView);
        assertNotNull(floatRoot().getParent());
        openCentre();
        // Back on the home page closes the centre.
        view(WindowHelper.windowView, "back").performClick();
        assertNull(WindowHelper.windowView);
        assertNotNull(floatRoot().getParent());

        // closed while a phone bind is on its way: its late success leaves the centre closed
        openCentre();
        view(WindowHelper.windowView, "tv_bind_phone").performClick();
        View page = WindowHelper.windowView;
        ((EditText) view(page, "phone_et")).setText("13900000002");
        view(page, "btn_get_identifycode").performClick();
        // Sending is asynchronous, so the test waits until the backend has recorded a code before
        // typing it.
        waitUntil(() -> backend.codeFor("13900000002") != null);
        ((EditText) view(page, "et_yzm")).setText(backend.codeFor("13900000002"));
        view(page, "sumbit").performClick();
        // The centre is closed before the bind answer arrives. The late success still toasts but
        // opens no page.
        view(page, "close").performClick();
        waitUntil(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(WindowHelper.windowView);
    }

    @Test
    public void couponsClaimAndReceived() throws Exception {
        openCentre();
        view(WindowHelper.windowView, "tv_coupon").performClick();
        ListView list = (ListView) view(WindowHelper.windowView, "lv_coupon");
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // A null convertView gives a freshly inflated row for each position.
        View vip = list.getAdapter().getView(0, null, list);
        View tier = list.getAdapter().getView(1, null, list);
        View notVoucher = list.getAdapter().getView(2, null, list);
        assertEquals("5", ((TextView) view(vip, "deduction_money")).getText().toString());
        assertEquals("满50减5", ((TextView) view(vip, "deduction_conditions")).getText().toString());
        assertTrue(((TextView) view(vip, "deduction_time")).getText().toString().startsWith("有效期："));
        assertEquals(View.VISIBLE, view(vip, "tv_vip").getVisibility());
        assertEquals("", ((TextView) view(vip, "tv_vip")).getText().toString());
        assertEquals("黄金会员", ((TextView) view(tier, "tv_vip")).getText().toString());
        assertEquals(View.GONE, view(tier, "tv_djq").getVisibility());
        assertEquals("不支持代金券，福利币", ((TextView) view(notVoucher, "tv_djq")).getText().toString());
        assertEquals(View.GONE, view(notVoucher, "tv_vip").getVisibility());

        view(vip, "deduction_get").performClick();
        // Once claimed, the coupon drops out of the claimable list, so 3 rows become 2.
        waitUntil(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 2);
        view(WindowHelper.windowView, "tab_received").performClick();
        // The received list keeps the order of claiming, so a coupon that was already received
        // (满10减2) comes first and the one just claimed (满50减5) comes second. The wait ends when
        // the new tab's data has replaced the old.
        waitUntil(() -> "满10减2".equals(((TextView) view(list.getAdapter().getView(0, null, list), "deduction_conditions")).getText().toString()));
        assertEquals(2, list.getAdapter().getCount());
        View expired = list.getAdapter().getView(0, null, list);
        View claimed = list.getAdapter().getView(1, null, list);
        assertEquals("已过期", ((TextView) view(expired, "deduction_get")).getText().toString());
        assertEquals(View.VISIBLE, view(expired, "deduction_get").getVisibility());
        assertEquals("满50减5", ((TextView) view(claimed, "deduction_conditions")).getText().toString());
        assertEquals(View.GONE, view(claimed, "deduction_get").getVisibility());
        assertEquals(View.GONE, view(claimed, "tv_vip").getVisibility());

        // the expired row's button, drawn in a row the claimable tab used, claims nothing
        waitUntil(() -> list.getChildCount() == 2);
        int toasts = ShadowToast.shownToastCount();
        view(list.getChildAt(0), "deduction_get").performClick();
        settle();
        // An unchanged toast count shows that no claim request was answered.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("满10减2", ((TextView) view(list.getChildAt(0), "deduction_conditions")).getText().toString());

        // an adapter switched to mode 2 leaves a reused row's button without its claim
        int[] claims = {0};
        // The adapter starts in mode 1 with received coupons, so row 0 is first bound as
        // claimable. Switching to mode 2 and rebinding that same row must drop its claim handler,
        // leaving the counter at 0.
        CouponListAdapter adapter = new CouponListAdapter(game, 1, ApiClient.getInstance(game).getCoupons(2).getC());
        adapter.setClickListener(position -> claims[0]++);
        View row = adapter.getView(0, null, list);
        adapter.setMode(2);
        view(adapter.getView(0, row, list), "deduction_get").performClick();
        assertEquals(0, claims[0]);
    }

    @Test
    public void switchAccount() throws Exception {
        final boolean[] loggedOut = {false};
        // The listener must be set before the centre opens, because the switch-account click calls
        // it.
        FloatView.logoutListener = () -> loggedOut[0] = true;
        openCentre();
        view(WindowHelper.windowView, "tv_switch_account").performClick();
        assertTrue(loggedOut[0]);
        assertNull(ValnonorSDKAppService.userInfo.username);
        assertNull(WindowHelper.windowView);
    }
}
