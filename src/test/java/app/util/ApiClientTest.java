/*
 * Drives ApiClient directly against each test's backend and checks result codes, messages and
 * balances, with no screen involved. Calls made for an account read the name from the static
 * ValnonorSDKAppService.userInfo, so the pay and assets helpers set that name first. Balances and
 * coupon counts are then read back to see what each payment took. Several tests rely on the same
 * account data, such as player01's 1000 platform coin, 15 welfare coin and two coupons for a 30
 * order, so changing that data affects them all.
 */
package app.util;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ChannelMessage;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.ResultCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import backend.SdkTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends SdkTest {
    /**
     * One client is built on the Robolectric application. SdkTest repoints the static
     * ApiClient.baseUrl before each test, and the tests rely on every call using the current
     * value.
     */
    private final ApiClient api = ApiClient.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Routes by payType: "ptb" goes to the platform-coin call, "zero_pay" to the zero-amount call,
     * and anything else to the gateway request. The order id adds System.nanoTime so no two
     * payments share one, and the sub-account is always username + "_1".
     */
    private ResultCode pay(String username, String payType, double amount, double original, String cid, double flb) {
        ValnonorSDKAppService.userInfo.username = username;
        String orderId = "test" + System.nanoTime();
        if (payType.equals("ptb")) {
            return api.payWithPlatformCoin(payType, amount, username, username + "_1", "r", "s", 1, original, "game01", orderId, "d", "app01", "agent01", "p", "", "cp", "", cid, flb, false);
        }
        if (payType.equals("zero_pay")) {
            return api.requestZeroPayment(payType, amount, username, username + "_1", "r", "s", 1, original, "game01", orderId, "d", "app01", "agent01", "p", "", "cp", "", cid, flb, false);
        }
        return api.requestPayment(payType, amount, username, username + "_1", "r", "s", 1, original, "game01", orderId, "d", "app01", "agent01", "p", "", "cp", "", cid, flb, false);
    }

    /**
     * Sets the account first, because getUserAssets takes no name argument.
     */
    private MainfragmentResult.CBean.UinfoBean assets(String username) {
        ValnonorSDKAppService.userInfo.username = username;
        return api.getUserAssets().getC().getUinfo();
    }

    @Test
    public void registerGenerateAndLogin() throws Exception {
        // player01 already exists on the backend, so registering it again must return the
        // duplicate-name message.
        assertEquals("用户名已存在", api.register("player01", "123456", "{}").msg);
        String name = api.generateUsername().username;
        assertEquals(1, api.register(name, "654321", "{}").code);
        ResultCode login = api.login(name, "654321");
        assertEquals(1, login.code);
        // The login data is a JSON string whose xiaohao field names the sub-account, which is the
        // username with "_1" appended.
        assertEquals(name + "_1", new JSONObject(login.data).getString("xiaohao"));
        assertEquals(false, login.isRz);
        assertEquals("用户名或密码错误", api.login(name, "wrong1").msg);
    }

    @Test
    public void phoneCodesRegisterAndBind() throws Exception {
        // A three-digit number is refused with -1.
        assertEquals(-1, api.sendVerificationCode("{\"b\":\"123\"}").code);
        assertEquals(1, api.sendVerificationCode("{\"b\":\"13700000003\"}").code);
        assertEquals("验证码错误", api.registerPhone("{\"z\":\"13700000003\",\"i\":\"000000\"}").msg);
        // A new code is requested before each registration, and the test reads that code from the
        // backend through codeFor.
        api.sendVerificationCode("{\"b\":\"13700000003\"}");
        ResultCode created = api.registerPhone("{\"z\":\"13700000003\",\"i\":\"" + backend.codeFor("13700000003") + "\"}");
        assertEquals(1, api.login(created.username, created.password).code);
        api.sendVerificationCode("{\"b\":\"13700000003\"}");
        // Registering the same phone a second time gives -7.
        assertEquals(-7, api.registerPhone("{\"z\":\"13700000003\",\"i\":\"" + backend.codeFor("13700000003") + "\"}").code);

        ValnonorSDKAppService.userInfo.username = "player01";
        api.sendVerificationCode("{\"b\":\"13700000004\"}");
        // A wrong code leaves the phone unbound: the answer's a field is "0" and the account's
        // mobile flag stays "0".
        assertEquals("0", api.bindPhone("13700000004", "111111").getA());
        assertEquals("0", assets("player01").getMobile());
        assertEquals("1", api.bindPhone("13700000004", backend.codeFor("13700000004")).getA());
        assertEquals("13700000004", assets("player01").getPhone());
    }

    @Test
    public void assetsDeductionsAndChannels() throws Exception {
        assertEquals(1000.0, assets("player01").getPtb(), 0);
        assertEquals(true, api.getUserAssets().getC().getGinfo().isDyEscalation());
        // "mm" is the order amount the coupons are asked for. For 30, player01 gets a 10-off
        // coupon with av "1" first, then a second entry with av "2" and is_djq false.
        List<DeductionInfo> coupons = api.getDeductionList("{\"z\":\"player01\",\"mm\":30}");
        assertEquals("1", coupons.get(0).getAv());
        assertEquals(10.0, coupons.get(0).getCoupon_money(), 0);
        assertEquals("2", coupons.get(1).getAv());
        assertEquals(false, coupons.get(1).isIs_djq());
        List<ChannelMessage> channels = api.getPayChannels("app01");
        // app01 has six channels, matching the six rows ChargeActivityTest taps by position; the
        // sixth has channelId 8.
        assertEquals(6, channels.size());
        assertEquals(8, channels.get(5).channelId);
        assertNull(api.getPayChannels("no-such-app"));
    }

    @Test
    public void paymentsTakeBalancesAndCoupons() throws Exception {
        // Paying 200 coins on a 30 order with coupon c1 takes 1000 down to 800 and leaves one
        // coupon for 30.
        assertEquals(1, pay("player01", "ptb", 200, 30, "c1", 0).code);
        assertEquals(800.0, assets("player01").getPtb(), 0);
        assertEquals(1, api.getDeductionList("{\"z\":\"player01\",\"mm\":30}").size());
        // 900 fails because it exceeds the 800 left by the previous step; the steps share one
        // balance and must keep this order.
        assertEquals("平台币不足", pay("player01", "ptb", 900, 90, "", 0).msg);
        // 16 welfare coin exceeds player01's 15.
        assertEquals("福利币不足", pay("player01", "ptb", 10, 30, "", 16).msg);
        // newbie01 is refused with -21 until verified, since identifyAndCoupons lets it pay
        // afterwards. junior01 is refused with -22, and the payment screen tells junior01 they are
        // under 18.
        assertEquals(-21, pay("newbie01", "ptb", 10, 1, "", 0).code);
        assertEquals(-22, pay("junior01", "ptb", 10, 1, "", 0).code);
        // The same zero amount is refused for player01 with c2 on a 40 order and accepted for
        // lucky001 with c9 on a 30 order.
        assertEquals("订单金额不为0", pay("player01", "zero_pay", 0, 40, "c2", 0).msg);
        assertEquals(1, pay("lucky001", "zero_pay", 0, 30, "c9", 0).code);
    }

    @Test
    public void gatewayOrdersStayUnpaidUntilPaid() throws Exception {
        // This gateway order pays 5 in cash with 15 welfare coin and coupon c1. The result data is
        // the order's page URL, built on the current baseUrl.
        ResultCode wx = pay("player01", "wx", 5, 30, "c1", 15);
        assertEquals(ApiClient.baseUrl + "page/wx?order=" + backend.lastOrderId(), wx.data);
        // Code 0 means the order is unpaid, and the 15 welfare coin is still held until the
        // backend marks the order paid.
        assertEquals(0, api.queryOrderResult(backend.lastOrderId()).code);
        assertEquals(15.0, assets("player01").getFlb(), 0);
        backend.markPaid(backend.lastOrderId());
        // Only after markPaid does the query return 1, the welfare coin drop to 0 and coupon c1
        // leave the list.
        assertEquals(1, api.queryOrderResult(backend.lastOrderId()).code);
        assertEquals(0.0, assets("player01").getFlb(), 0);
        assertEquals(1, api.getDeductionList("{\"z\":\"player01\",\"mm\":30}").size());
        // An Alipay order's data carries the amount as total_amount=30.
        assertNotEquals(-1, pay("player01", "zfb", 30, 30, "", 0).data.indexOf("total_amount=30"));
        assertEquals(-1, api.queryOrderResult("unknown").code);
    }

    @Test
    public void identifyAndCoupons() throws Exception {
        ValnonorSDKAppService.userInfo.username = "newbie01";
        // The first ID number has an impossible birth date and is refused. Once the second is
        // accepted, newbie01 can pay with platform coin.
        assertEquals(-1, api.identify("王五", "110101199002301234").code);
        assertEquals(1, api.identify("王五", "11010119900101123X").code);
        assertEquals(1, pay("newbie01", "ptb", 10, 1, "", 0).code);

        // getCoupons(1) lists coupons to claim and getCoupons(2) those already held. Claiming g2
        // moves it from the first list (3 down to 2) to the head of the second, and claiming it
        // again gives -1.
        assertEquals(3, api.getCoupons(1).getC().size());
        assertEquals("领取成功", api.claimCoupon("g2").msg);
        assertEquals(-1, api.claimCoupon("g2").code);
        assertEquals(2, api.getCoupons(1).getC().size());
        assertEquals("g2", api.getCoupons(2).getC().get(0).getId());
    }

    @Test
    public void failedRequestsAreNotSuccesses() {
        // With the backend stopped, no call may look like a success. Login gives -1 with a
        // message, assets never give "1", and the list and phone-binding calls give null.
        backend.stop();
        ResultCode result = api.login("player01", "pass0101");
        assertEquals(-1, result.code);
        assertNotNull(result.msg);
        assertNotEquals("1", api.getUserAssets().getA());
        assertNull(api.getDeductionList("{}"));
        assertNull(api.bindPhone("1", "2"));
    }

    @Test
    public void tlsTrustsTheGivenStoreForItsHostOnly() throws Exception {
        // The temp file is deleted so that keytool creates the PKCS12 store itself instead of
        // trying to read the empty file as one.
        File file = File.createTempFile("tls", ".p12");
        file.delete();
        // The self-signed key pair is issued to other.example, a name that does not match the
        // localhost address the server listens on.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=other.example", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(file), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port on loopback. The backlog of 2 and the two accepts match the two
        // client connections made below.
        ServerSocket listener = server.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                // Each accepted socket runs the server side of the handshake. Failures are ignored
                // because the first client aborts its handshake on purpose.
                try (Socket client = listener.accept()) {
                    ((SSLSocket) client).startHandshake();
                } catch (IOException ignored) {
                }
            }
        }).start();
        // The same store is given to the client as its trust, so the certificate itself is trusted
        // and only the host name decides the outcome.
        TlsSocketFactory factory = new TlsSocketFactory(keys);
        int port = listener.getLocalPort();
        try {
            // Layers TLS over an already connected plain socket, with autoClose on. The host
            // "localhost" does not match the certificate's name, so the handshake must throw
            // SSLException.
            factory.createSocket(new Socket(InetAddress.getLoopbackAddress(), port), "localhost", port, true);
            fail("a certificate for other.example was taken for localhost");
        } catch (SSLException expected) {
        }
        // Naming other.example over the same loopback connection must succeed, which shows that
        // trust is bound to the certificate's host.
        SSLSocket socket = (SSLSocket) factory.createSocket(new Socket(InetAddress.getLoopbackAddress(), port), "other.example", port, true);
        socket.startHandshake();
        socket.close();
        listener.close();
    }
}
