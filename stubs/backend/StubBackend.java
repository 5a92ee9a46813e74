/*
 * Stand-in for the SDK's backend server, which can't be had here: a small HTTP server on a free
 * loopback port, started and stopped in-process. Its state lives in memory, seeded from seed.json
 * beside it, and every answer is computed from that state and the request. It also stands in for
 * the SMS gateway (a sent code is written to the log; codeFor reads it) and for the payment
 * gateways (their orders stay unpaid until a test's own markPaid).
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubBackend {
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private Seed seed;
    private HttpServer server;
    private String lastOrderId;

    static class Seed {
        boolean gift;
        boolean report;
        List<Account> accounts;
        Map<String, List<Channel>> channels;
        List<Coupon> claimable;
    }

    static class Account {
        String username, password, xiaohao, phone = "", idNumber = "";
        double ptb, djq, flb;
        List<Coupon> coupons = new ArrayList<>();
        List<Coupon> received = new ArrayList<>();
    }

    static class Coupon {
        String id, name, type;
        double money, payMoney;
        long endTime;
        boolean djq = true, vip;
        int tx;
    }

    /** An order and what paying it spends. */
    static class Order {
        final Account account;
        final Coupon coupon;
        final double flb;
        boolean paid;

        Order(Account account, Coupon coupon, double flb) {
            this.account = account;
            this.coupon = coupon;
            this.flb = flb;
        }

        void pay() {
            if (!paid) {
                account.coupons.remove(coupon);
                account.flb -= flb;
                paid = true;
            }
        }
    }

    static class Channel {
        int channelId;
        String channelName;
    }

    /** Starts on a free loopback port and gives the base URL for ApiClient.baseUrl. */
    public String start() throws IOException {
        seed = gson.fromJson(new InputStreamReader(StubBackend.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Seed.class);
        for (Account account : seed.accounts) {
            accounts.put(account.username, account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return url();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api/";
    }

    /** The last code sent to this phone, as the SMS would show it. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** The payment gateway's word that an order was paid: its coupon and flb are spent. */
    public synchronized void markPaid(String orderId) {
        orders.get(orderId).pay();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String answer;
        if (path.startsWith("page/")) {
            answer = "<html><body>" + path + " " + exchange.getRequestURI().getQuery() + "</body></html>";
        } else {
            try {
                String body = read(exchange.getRequestBody());
                synchronized (this) {
                    answer = answer(path, new JSONObject(body.isEmpty() ? "{}" : body)).toString();
                }
            } catch (JSONException e) {
                answer = "{\"a\":-1,\"b\":\"bad request\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject reply(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("a", code).put("b", msg).putOpt("c", data);
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        Account account = accounts.get(request.optString("z"));
        switch (path) {
            case "register":
                return register(request.optString("z"), request.optString("p"));
            case "username":
                return reply(1, "", new JSONObject().put("username", newName()));
            case "login":
                if (account == null || !account.password.equals(request.optString("p"))) {
                    return reply(-1, "用户名或密码错误", null);
                }
                return reply(1, "登录成功", new JSONObject().put("username", account.username).put("xiaohao", account.xiaohao)
                        .put("isRz", birthDate(account.idNumber) != null).put("coupon", !claimable(account).isEmpty()).put("gift", seed.gift));
            case "code":
                return sendCode(request.optString("b"));
            case "phone_register":
                return registerPhone(request.optString("z"), request.optString("i"));
            case "channels":
                List<Channel> channels = seed.channels.get(request.optString("b"));
                return channels == null ? reply(-1, "应用不存在", null) : reply(1, "", new JSONArray(gson.toJson(channels)));
            case "order":
                Order order = orders.get(request.optString("order_id"));
                return order == null ? reply(-1, "订单不存在", null) : order.paid ? reply(1, "支付成功", null) : reply(0, "订单未支付", null);
        }
        if (account == null) {
            return reply(-1, "用户不存在", null);
        }
        switch (path) {
            case "bind_phone":
                if (!useCode(request.optString("phone"), request.optString("code"))) {
                    return reply(0, "验证码错误", null);
                }
                account.phone = request.optString("phone");
                return reply(1, "绑定成功", null);
            case "identify":
                if (request.optString("name").isEmpty() || birthDate(request.optString("id_number")) == null) {
                    return reply(-1, "姓名或身份证号码不正确", null);
                }
                account.idNumber = request.optString("id_number");
                return reply(1, "认证成功", null);
            case "assets":
                return reply(1, "", new JSONObject()
                        .put("uinfo", new JSONObject().put("ptb", account.ptb).put("djq", account.djq).put("flb", account.flb)
                                .put("phone", account.phone).put("mobile", account.phone.isEmpty() ? "0" : "1"))
                        .put("ginfo", new JSONObject().put("dyEscalation", seed.report)));
            case "deductions":
                return deductions(account, request.optDouble("mm"));
            case "coupons":
                return reply(1, "", coupons(request.optInt("mode") == 2 ? account.received : claimable(account)));
            case "coupon/claim":
                Coupon coupon = find(claimable(account), request.optString("id"));
                if (coupon == null) {
                    return reply(-1, "优惠券已领取或不存在", null);
                }
                account.coupons.add(coupon);
                account.received.add(coupon);
                return reply(1, "领取成功", null);
        }
        if (path.startsWith("pay/")) {
            return pay(path, account, request);
        }
        return reply(-1, "unknown request " + path, null);
    }

    private JSONObject register(String username, String password) throws JSONException {
        if (username.length() < 4 || password.length() < 6) {
            return reply(-1, "用户名至少4位，密码至少6位", null);
        }
        if (accounts.containsKey(username)) {
            return reply(-1, "用户名已存在", null);
        }
        newAccount(username, password);
        return reply(1, "注册成功", new JSONObject().put("username", username).put("password", password));
    }

    private Account newAccount(String username, String password) {
        Account account = new Account();
        account.username = username;
        account.password = password;
        account.xiaohao = username + "_1";
        accounts.put(username, account);
        return account;
    }

    private String newName() {
        String name;
        do {
            name = "vn" + (100000 + random.nextInt(900000));
        } while (accounts.containsKey(name));
        return name;
    }

    private JSONObject sendCode(String phone) throws JSONException {
        if (!phone.matches("1\\d{10}")) {
            return reply(-1, "手机号格式不正确", null);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        System.out.println("[stub SMS] to " + phone + ": code " + code);
        return reply(1, "发送成功", null);
    }

    /** A right code is used up; a wrong one leaves the sent code valid. */
    private boolean useCode(String phone, String code) {
        return code.equals(codes.get(phone)) && codes.remove(phone) != null;
    }

    private JSONObject registerPhone(String phone, String code) throws JSONException {
        if (!useCode(phone, code)) {
            return reply(-1, "验证码错误", null);
        }
        for (Account account : accounts.values()) {
            if (phone.equals(account.phone)) {
                return reply(-7, "此手机号已注册", null);
            }
        }
        Account account = newAccount(newName(), String.valueOf(100000 + random.nextInt(900000)));
        account.phone = phone;
        return reply(1, "注册成功", new JSONObject().put("username", account.username).put("password", account.password).put("isRz", false));
    }

    /** The birth date of a well-formed 18-character ID number, else null. */
    private static Date birthDate(String idNumber) {
        if (!idNumber.matches("\\d{17}[\\dX]")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date birth = format.parse(idNumber.substring(6, 14));
            return birth.after(new Date()) ? null : birth;
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean adult(String idNumber) {
        Calendar eighteen = Calendar.getInstance();
        eighteen.setTime(birthDate(idNumber));
        eighteen.add(Calendar.YEAR, 18);
        return !eighteen.getTime().after(new Date());
    }

    private List<Coupon> claimable(Account account) {
        List<Coupon> list = new ArrayList<>();
        for (Coupon coupon : seed.claimable) {
            if (find(account.received, coupon.id) == null) {
                list.add(coupon);
            }
        }
        return list;
    }

    private static Coupon find(List<Coupon> coupons, String id) {
        for (Coupon coupon : coupons) {
            if (coupon.id.equals(id)) {
                return coupon;
            }
        }
        return null;
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** The account's coupons that have not expired: av "1" when usable for this amount, "2" when not. */
    private JSONObject deductions(Account account, double amount) throws JSONException {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (Coupon coupon : account.coupons) {
            if (coupon.endTime > now) {
                list.put(new JSONObject().put("av", amount >= coupon.payMoney ? "1" : "2").put("cid", coupon.id)
                        .put("type", coupon.type).put("coupon_name", coupon.name).put("coupon_money", coupon.money)
                        .put("pay_money", plain(coupon.payMoney)).put("end_time", coupon.endTime)
                        .put("av_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(coupon.endTime * 1000)))
                        .put("is_djq", coupon.djq));
            }
        }
        return reply(1, "", list);
    }

    private static JSONArray coupons(List<Coupon> coupons) throws JSONException {
        JSONArray list = new JSONArray();
        for (Coupon coupon : coupons) {
            list.put(new JSONObject().put("id", coupon.id).put("name", coupon.name).put("type", coupon.type)
                    .put("coupon_money", plain(coupon.money)).put("end_time", String.valueOf(coupon.endTime))
                    .put("is_djq", coupon.djq ? "1" : "0").put("is_vip", coupon.vip).put("is_tx", coupon.tx));
        }
        return list;
    }

    private JSONObject pay(String path, Account account, JSONObject request) throws JSONException {
        if (birthDate(account.idNumber) == null) {
            return reply(-21, "请先完成实名认证", null);
        }
        if (!adult(account.idNumber)) {
            return reply(-22, "未满18周岁不能充值", null);
        }
        String orderId = request.optString("order_id");
        String payType = request.optString("pay_type");
        double amount = request.optDouble("amount");
        double flb = request.optDouble("flb", 0);
        Coupon coupon = find(account.coupons, request.optString("cid"));
        if (flb > account.flb) {
            return reply(-1, "福利币不足", null);
        }
        if (path.equals("pay/ptb") || path.equals("pay/submit") && payType.equals("djq")) {
            boolean ptb = path.equals("pay/ptb");
            if ((ptb ? account.ptb : account.djq) < amount) {
                return reply(-1, ptb ? "平台币不足" : "代金券不足", null);
            }
            if (ptb) {
                account.ptb -= amount;
            } else {
                account.djq -= amount;
            }
        } else if (path.equals("pay/zero")) {
            double left = (request.optDouble("original_amount") - (coupon == null ? 0 : coupon.money) - flb) * request.optDouble("discount");
            if (amount > 0 || left > 0.005) {
                return reply(-1, "订单金额不为0", null);
            }
        } else {
            // a gateway's order: unpaid until the gateway says otherwise
            orders.put(orderId, new Order(account, coupon, flb));
            lastOrderId = orderId;
            String page = url() + "page/" + payType + "?order=" + orderId;
            return reply(1, "", path.equals("pay/request") && payType.equals("zfb")
                    ? "out_trade_no=" + orderId + "&total_amount=" + plain(amount) : page);
        }
        Order order = new Order(account, coupon, flb);
        order.pay();
        orders.put(orderId, order);
        lastOrderId = orderId;
        return reply(1, "支付成功", null);
    }
}
