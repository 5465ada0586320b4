/*
 * Stand-in for the payment SDK's server (paths /api/sdk/... as com.valriza.HttpClient builds them), a part of StubServer.
 * It works from the posted form fields and its own small config (reset to the defaults below on each
 * StubServer.start(); tests may change it): its clock, whether it is down, sync rules of app id / channel / version / province ->
 * SDK type and switch interval, events per app id and event id, and the custom theme it serves.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {

    /** The jar the theme file wraps, as SkinManager opens it (entry customtheme.jar of customtheme.co). */
    static final String THEME_JAR = "src/main/assets/paylayout/customtheme.jar";
    static final String THEME_PATH = "/api/sdk/theme/customtheme.co";

    /** One sync rule; a null field matches any value. */
    static class Rule {
        final String appId, channel, version, province;
        final int sdk, switchTime;

        Rule(String appId, String channel, String version, String province, int sdk, int switchTime) {
            this.appId = appId;
            this.channel = channel;
            this.version = version;
            this.province = province;
            this.sdk = sdk;
            this.switchTime = switchTime;
        }

        boolean matches(JSONObject app) {
            return same(appId, app.optString("app_id")) && same(channel, app.optString("app_channel"))
                    && same(version, app.optString("app_version")) && same(province, app.optString("province"));
        }

        private static boolean same(String want, String got) {
            return want == null || want.equals(got);
        }
    }

    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();
    /** app id -> event id -> event body (JSON text). */
    private static final Map<String, Map<String, String>> EVENTS = new HashMap<>();
    private static byte[] theme = new byte[0];
    private static volatile long clockOffset;
    private static volatile boolean unavailable;

    static void register(StubServer server) {
        reset();
        server.route("/api/sdk/", SdkServer::handle);
    }

    /** The default config: app 100001 is synced to SDK type 102 every 2 hours; its event 0001 brings the theme. */
    static synchronized void reset() {
        RULES.clear();
        EVENTS.clear();
        clockOffset = 0;
        unavailable = false;
        rule("100001", null, null, null, 102, 7200);
        theme = themeFile(new File(THEME_JAR));
        if (theme.length > 0) {
            event("100001", "0001", new JSONObject(Map.of(
                    "url", "http://127.0.0.1:" + StubServer.PORT + THEME_PATH,
                    "md5", themeMd5(),
                    "needTwoConfirmationPay", "0",
                    "needTwoConfirmationBack", "1")).toString());
        }
    }

    /** Adds a sync rule ahead of the others (null fields match any value). */
    public static void rule(String appId, String channel, String version, String province, int sdk, int switchTime) {
        RULES.add(0, new Rule(appId, channel, version, province, sdk, switchTime));
    }

    /** Sets (or with a null body removes) an event of an app. */
    public static synchronized void event(String appId, String eventId, String body) {
        Map<String, String> events = EVENTS.computeIfAbsent(appId, k -> new LinkedHashMap<>());
        if (body == null) {
            events.remove(eventId);
        } else {
            events.put(eventId, body);
        }
    }

    /** Sets how far this server's clock is ahead of the machine's. */
    public static void clockOffset(long millis) {
        clockOffset = millis;
    }

    /** While set, every call is answered 503 (the server is down for maintenance). */
    public static void unavailable(boolean down) {
        unavailable = down;
    }

    /** The payment logs (uploads of uptype 0) the given server got, oldest first. */
    public static List<StubServer.Request> paymentLogs(StubServer server) {
        List<StubServer.Request> logs = new ArrayList<>();
        for (StubServer.Request r : server.received("/api/sdk/upload")) {
            if (r.bodyText().contains("uptype=0")) {
                logs.add(r);
            }
        }
        return logs;
    }

    /** The md5 (lower case hex) of the theme file this server serves. */
    public static synchronized String themeMd5() {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(theme)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StubServer.Response handle(StubServer.Request request) throws Exception {
        if (unavailable) {
            return error(503, "unavailable");
        }
        String name = request.path.substring("/api/sdk/".length());
        Map<String, String> form = StubServer.form(request.bodyText());
        switch (name) {
            case "time":
                return StubServer.Response.text(String.valueOf(System.currentTimeMillis() + clockOffset));
            case "syncSdkInfo":
                return sync(form);
            case "requestEvent":
                return events(form);
            case "theme/customtheme.co":
                synchronized (SdkServer.class) {
                    return new StubServer.Response(200, theme, "application/zip");
                }
            case "upload":
                return keep(form, "uptype", form.containsKey("log") ? "log" : "deviceinfo");
            case "postPayType":
                return keep(form, "appinfo", "result");
            case "switchresult":
                return keep(form, "sr");
            case "exit":
                return keep(form, "appinfo", "entertime", "exittime", "interval");
            case "uploadCrashInfo":
                return keep(form, "exception", "crashtime");
            case "uploadEvent":
                return keep(form, "appinfo", "eid");
            default:
                return error(404, "unknown call " + name);
        }
    }

    /** The SDK type and switch interval of the first rule that matches the posted app info. */
    private static StubServer.Response sync(Map<String, String> form) throws Exception {
        if (!form.containsKey("appinfo") || !form.containsKey("uid")) {
            return error(400, "appinfo and uid required");
        }
        JSONObject app = new JSONObject(form.get("appinfo"));
        int sdk = -1;
        int switchTime = 7200;
        for (Rule rule : RULES) {
            if (rule.matches(app)) {
                sdk = rule.sdk;
                switchTime = rule.switchTime;
                break;
            }
        }
        JSONObject result = new JSONObject();
        result.put("uid", form.get("uid"));
        result.put("sdk", sdk);
        result.put("switchtime", switchTime);
        for (String key : new String[] { "app_id", "app_channel", "app_version", "province" }) {
            result.put(key, app.optString(key));
        }
        return StubServer.Response.json(result.toString());
    }

    /** The configured events of the posted app among the posted event ids ("[0001, 0002]"). */
    private static synchronized StubServer.Response events(Map<String, String> form) throws Exception {
        if (!form.containsKey("appinfo") || !form.containsKey("eid")) {
            return error(400, "appinfo and eid required");
        }
        Map<String, String> events = EVENTS.get(new JSONObject(form.get("appinfo")).optString("app_id"));
        JSONArray result = new JSONArray();
        for (String eid : form.get("eid").replace("[", "").replace("]", "").split(",")) {
            String body = events == null ? null : events.get(eid.trim());
            if (body != null) {
                result.put(new JSONObject().put("eid", eid.trim()).put("body", body));
            }
        }
        return StubServer.Response.json(result.toString());
    }

    /** The request is kept by StubServer; it succeeds when the fields the call needs were posted. */
    private static StubServer.Response keep(Map<String, String> form, String... required) {
        for (String key : required) {
            if (!form.containsKey(key)) {
                return error(400, key + " required");
            }
        }
        return StubServer.Response.json("{\"status\":\"success\"}");
    }

    private static StubServer.Response error(int status, String text) {
        return new StubServer.Response(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    /** The theme file: a zip holding the layout jar as customtheme.jar; empty when the jar is missing. */
    private static byte[] themeFile(File jar) {
        if (!jar.isFile()) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                ZipEntry entry = new ZipEntry("customtheme.jar");
                entry.setTime(jar.lastModified());
                zos.putNextEntry(entry);
                zos.write(Files.readAllBytes(jar.toPath()));
                zos.closeEntry();
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
