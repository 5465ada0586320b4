/*
 * Stand-in for the channel plugin framework's server (access-token check, pay order, pay notice), a part of StubServer.
 * All under /elravik/ (the developer info's ElraVikServer):
 * - user/access_token: a login whose posted openid, openkey and platform type are all there is
 *   "status ok" with common.uid (channel_openid) and ext; else "error" with error_no and error.
 * - pay/order: for the posted user_id and product, an order_id and order_expand (ext "0", the
 *   user's game-coin balance).
 * - .../payNotice/: the notice of a paid order (txmsdk_order_id, txmsdk_money, txmsdk_is_payment,
 *   the Unipay answer, sign = md5 of the sorted other fields): SUCCESS when the sign holds, the
 *   order is open and the user's balance plus the coins just paid covers txmsdk_money (which is
 *   then taken from it); else an error text.
 * Config: setBalance (a user's game coins; state is reset when the server starts).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FrameworkServer {

    private static final Map<String, Integer> balances = new ConcurrentHashMap<>();
    /** order id → user */
    private static final Map<String, String> openOrders = new ConcurrentHashMap<>();
    private static int orderCount = 0;

    static void register(StubServer server) {
        balances.clear();
        openOrders.clear();
        server.route("/elravik/", new StubServer.Route() {
            @Override
            public StubServer.Response handle(StubServer.Request request) throws Exception {
                Map<String, String> form = StubServer.form(request.bodyText());
                if (request.path.endsWith("/user/access_token")) {
                    return accessToken(form);
                } else if (request.path.endsWith("/pay/order")) {
                    return payOrder(form);
                } else if (request.path.endsWith("/payNotice/")) {
                    return StubServer.Response.text(payNotice(form));
                }
                return new StubServer.Response(404, new byte[0], "text/plain");
            }
        });
    }

    /** Config: the user's game-coin balance. */
    public static void setBalance(String user, int coins) {
        balances.put(user, coins);
    }

    public static int getBalance(String user) {
        return balances.getOrDefault(user, 0);
    }

    private static StubServer.Response accessToken(Map<String, String> form) throws Exception {
        String openid = form.getOrDefault("openid", "");
        String type = form.getOrDefault("type", "");
        JSONObject answer = new JSONObject();
        if (openid.isEmpty()) {
            answer.put("status", "error").put("error_no", "1").put("error", "openid missing");
        } else if (form.getOrDefault("openkey", "").isEmpty()) {
            answer.put("status", "error").put("error_no", "2").put("error", "openkey missing");
        } else if (!type.equals("ePlatform_QQ") && !type.equals("ePlatform_Weixin")) {
            answer.put("status", "error").put("error_no", "3").put("error", "unknown platform");
        } else {
            String uid = form.getOrDefault("channel", "") + "_" + openid;
            answer.put("status", "ok");
            answer.put("common", new JSONObject().put("uid", uid).put("channel", form.get("channel")));
            answer.put("ext", new JSONObject().put("uid", uid).put("type", type).toString());
        }
        return StubServer.Response.json(answer.toString());
    }

    private static StubServer.Response payOrder(Map<String, String> form) throws Exception {
        String user = form.getOrDefault("user_id", "");
        if (user.isEmpty() || form.getOrDefault("product_id", "").isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("status", "error")
                    .put("error", "user_id or product_id missing").toString());
        }
        String orderId;
        synchronized (FrameworkServer.class) {
            orderId = "EV" + System.currentTimeMillis() + "_" + (++orderCount);
        }
        openOrders.put(orderId, user);
        JSONObject expand = new JSONObject().put("ext", "0").put("balance", String.valueOf(getBalance(user)));
        JSONObject data = new JSONObject().put("order_id", orderId).put("order_expand", expand);
        return StubServer.Response.json(new JSONObject().put("status", "ok").put("data", data).toString());
    }

    private static String payNotice(Map<String, String> form) throws Exception {
        TreeMap<String, String> signed = new TreeMap<>(form);
        signed.remove("sign");
        signed.remove("server_url");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (!md5(text.toString()).equals(form.get("sign"))) {
            return "FAIL sign error";
        }
        String orderId = form.getOrDefault("txmsdk_order_id", "");
        String user = openOrders.get(orderId);
        if (user == null || !user.equals(form.get("txmsdk_openid"))) {
            return "FAIL unknown order";
        }
        int paid = 0;
        if ("true".equals(form.get("txmsdk_is_payment")) && "0".equals(form.get("iap_resultCode"))
                && "0".equals(form.get("iap_payState"))) {
            paid = Integer.parseInt(form.getOrDefault("iap_saveNum", "0"));
        }
        int money = Integer.parseInt(form.getOrDefault("txmsdk_money", "0"));
        synchronized (FrameworkServer.class) {
            int balance = getBalance(user) + paid;
            balances.put(user, balance);
            if (balance < money) {
                return "FAIL balance not enough";
            }
            balances.put(user, balance - money);
            openOrders.remove(orderId);
        }
        return "SUCCESS";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
