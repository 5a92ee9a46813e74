/*
 * Sends every backend request as a JSON POST and turns the reply into SDK result objects. Each
 * public call builds its body with json() or order(), sends it with post(), and parses it with
 * result() or data(). Some calls instead parse the whole reply with Gson. post() returns null on
 * any failure, and result() maps that null to code -1 with a default message. The identity fields
 * come from ValnonorSDKAppService's static state, so the user must be signed in before user() is
 * used.
 */
package app.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.domain.ChannelMessage;
import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * The SDK's backend. Each call posts a JSON body to baseUrl + its path; the reply carries its
 * code, message and data as "a", "b" and "c", code 1 being success. A failed request gives a
 * result that is not a success, never null, except where a method says otherwise. Requests go
 * through HttpURLConnection; https is served by TlsSocketFactory's TLS context.
 */
public class ApiClient {
    /** The backend's address; a game or a test may point it elsewhere before the first call. */
    public static String baseUrl = "https://sdk.gamesdk.example/api/";
    /**
     * Created on the first getInstance call; the context passed there is not used.
     */
    private static ApiClient instance;
    private final Gson gson = new Gson();
    /**
     * Stays null if the TLS setup failed, and https requests then keep the connection's default
     * socket factory.
     */
    private TlsSocketFactory tlsSocketFactory;

    private ApiClient() {
        try {
            // no truststore of its own: the system's certificates
            tlsSocketFactory = new TlsSocketFactory(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private String post(String path, String body) {
        try {
            // The path is appended to baseUrl as it stands, so baseUrl has to end with a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            if (connection instanceof HttpsURLConnection && tlsSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(tlsSocketFactory.sslContext.getSocketFactory());
            }
            // Connecting and reading are limited to 15 seconds each; a timeout ends in the catch
            // below and returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200 is treated as a failure, with no reply body read.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads until the stream reports no more bytes, gathering the whole reply before
            // decoding it as UTF-8.
            for (int n; (n = in.read(chunk)) > 0; ) {
                reply.write(chunk, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Logger.msg("request " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * Takes alternating key and value arguments, so the count must be even; org.json drops a key
     * whose value is null.
     */
    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Starts from code -1 and the default message, which a null reply returns as is. For
     * {"a":1,"b":"ok","c":{"username":"u"}}, this gives code 1, msg "ok", username "u", password
     * null, isRz false, and data holding the text of c.
     */
    private static ResultCode result(String reply) {
        ResultCode result = new ResultCode();
        result.code = -1;
        result.msg = "网络异常，请稍后重试";
        if (reply == null) {
            return result;
        }
        try {
            JSONObject object = new JSONObject(reply);
            result.code = object.getInt("a");
            result.msg = object.optString("b");
            Object data = object.opt("c");
            if (data instanceof JSONObject) {
                result.username = ((JSONObject) data).optString("username", null);
                result.password = ((JSONObject) data).optString("password", null);
                result.isRz = ((JSONObject) data).optBoolean("isRz");
            }
            // Data is kept as raw JSON text, whether an object or an array, for data() to decode
            // into a type.
            result.data = data == null ? null : data.toString();
        } catch (JSONException e) {
            // A reply that is not JSON, or that has no integer "a", keeps the default message.
            result.code = -1;
        }
        return result;
    }

    /** The reply's data as the given type, or null when the request failed. */
    private <T> T data(String reply, Type type) {
        ResultCode result = result(reply);
        // Only code 1 is decoded; every other code, including a failed request, gives null.
        return result.code == 1 ? gson.<T>fromJson(result.data, type) : null;
    }

    private static String user() {
        // Needs a signed-in userInfo, since its username identifies the user in the requests.
        return ValnonorSDKAppService.userInfo.username;
    }

    public ResultCode login(String username, String password) {
        return result(post("login", json("z", username, "p", password, "e", ValnonorSDKAppService.gameId, "b", ValnonorSDKAppService.appId)));
    }

    public ResultCode register(String username, String password, String registerInfo) {
        try {
            // Adds the name and password to the registration JSON from AppUtil.getRegisterInfo;
            // text that is not JSON gives the same result as a failed request.
            return result(post("register", new JSONObject(registerInfo).put("z", username).put("p", password).toString()));
        } catch (JSONException e) {
            return result(null);
        }
    }

    public ResultCode generateUsername() {
        return result(post("username", json("b", ValnonorSDKAppService.appId)));
    }

    public ResultCode sendVerificationCode(String json) {
        return result(post("code", json));
    }

    public ResultCode registerPhone(String json) {
        return result(post("phone_register", json));
    }

    public ABCResult bindPhone(String phone, String code) {
        String reply = post("bind_phone", json("z", user(), "phone", phone, "code", code));
        // Returns null on failure instead of a ResultCode, and otherwise parses the whole reply as
        // ABCResult.
        return reply == null ? null : gson.fromJson(reply, ABCResult.class);
    }

    public ResultCode identify(String realName, String idNumber) {
        return result(post("identify", json("z", user(), "name", realName, "id_number", idNumber)));
    }

    public MainfragmentResult getUserAssets() {
        String reply = post("assets", json("z", user(), "e", ValnonorSDKAppService.gameId));
        // Never returns null: a failed request gives code "0" with the default message, which
        // HomePage shows in place of the balances.
        return reply == null ? new MainfragmentResult("0", result(null).msg) : gson.fromJson(reply, MainfragmentResult.class);
    }

    /** null when the request failed */
    public List<DeductionInfo> getDeductionList(String json) {
        return data(post("deductions", json), new TypeToken<List<DeductionInfo>>() {
        }.getType());
    }

    /** null when the request failed */
    public List<ChannelMessage> getPayChannels(String appId) {
        return data(post("channels", json("b", appId)), new TypeToken<List<ChannelMessage>>() {
        }.getType());
    }

    /** mode 1: this game's coupons to claim; mode 2: those that the user received. null on failure. */
    public DealResult getCoupons(int mode) {
        String reply = post("coupons", json("z", user(), "e", ValnonorSDKAppService.gameId, "mode", mode));
        // The whole reply is parsed as DealResult; callers must check for null and for code "1".
        return reply == null ? null : gson.fromJson(reply, DealResult.class);
    }

    public ResultCode claimCoupon(String couponId) {
        return result(post("coupon/claim", json("z", user(), "id", couponId)));
    }

    public ResultCode queryOrderResult(String orderId) {
        return result(post("order", json("order_id", orderId)));
    }

    public ResultCode payWithPlatformCoin(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        // The five payment calls send the same body from order() and differ only in the path they
        // post to.
        return result(post("pay/ptb", order(payType, amount, username, subUsername, roleId, serverId, discount, originalAmount, gameId, orderId, deviceId, appId, agentId, productName, productDesc, cpOrderId, attach, cid, flbDeduction, subsidy)));
    }

    /** vouchers, and Alipay's H5 page */
    public ResultCode submitPayment(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        return result(post("pay/submit", order(payType, amount, username, subUsername, roleId, serverId, discount, originalAmount, gameId, orderId, deviceId, appId, agentId, productName, productDesc, cpOrderId, attach, cid, flbDeduction, subsidy)));
    }

    /** WeChat's pay page, and Alipay's app order */
    public ResultCode requestPayment(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        return result(post("pay/request", order(payType, amount, username, subUsername, roleId, serverId, discount, originalAmount, gameId, orderId, deviceId, appId, agentId, productName, productDesc, cpOrderId, attach, cid, flbDeduction, subsidy)));
    }

    public ResultCode requestQrCodePayment(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        return result(post("pay/qr", order(payType, amount, username, subUsername, roleId, serverId, discount, originalAmount, gameId, orderId, deviceId, appId, agentId, productName, productDesc, cpOrderId, attach, cid, flbDeduction, subsidy)));
    }

    public ResultCode requestZeroPayment(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        return result(post("pay/zero", order(payType, amount, username, subUsername, roleId, serverId, discount, originalAmount, gameId, orderId, deviceId, appId, agentId, productName, productDesc, cpOrderId, attach, cid, flbDeduction, subsidy)));
    }

    private static String order(String payType, double amount, String username, String subUsername, String roleId, String serverId, double discount, double originalAmount, String gameId, String orderId, String deviceId, String appId, String agentId, String productName, String productDesc, String cpOrderId, String attach, String cid, double flbDeduction, boolean subsidy) {
        // The user is sent as "z", the sub-account as "xiaohao", the game as "e", the app as "b"
        // and the agent as "f", matching the login body's keys.
        return json("pay_type", payType, "amount", amount, "z", username, "xiaohao", subUsername, "role_id", roleId, "server_id", serverId,
                "discount", discount, "original_amount", originalAmount, "e", gameId, "order_id", orderId, "device_id", deviceId,
                "b", appId, "f", agentId, "product_name", productName, "product_desc", productDesc, "cp_order_id", cpOrderId,
                "attach", attach, "cid", cid, "flb", flbDeduction, "subsidy", subsidy);
    }
}
