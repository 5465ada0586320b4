/*
 * Stand-in for the game's version server (newest version and install url for an app id and channel), a part of StubServer.
 * GET /version/check?appid=..&channel=.. answers {"version":N,"url":"..."} from its config: the
 * entry for the app id and channel, else the app id's entry for every channel ("*"); 404 for an
 * app it does not know.
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VersionServer {

    /** "appid|channel" → {version, install url}. */
    private static final Map<String, String[]> config = new HashMap<>();

    static {
        // the game as shipped (superstar_config.properties: appId), installed as versionCode 1
        setNewest("300008", "*", 2, "http://127.0.0.1:" + StubServer.PORT + "/version/apk/superstar-2.apk");
    }

    /** Sets the newest version and its install url for the app id and channel ("*": every channel). */
    public static synchronized void setNewest(String appId, String channel, int version, String url) {
        config.put(appId + "|" + channel, new String[] {String.valueOf(version), url});
    }

    static void register(StubServer server) {
        server.route("/version/check", request -> {
            Map<String, String> query = parseQuery(request.query);
            String[] newest = find(query.get("appid"), query.get("channel"));
            if (newest == null) {
                return new StubServer.Response(404, "unknown app".getBytes(StandardCharsets.UTF_8), "text/plain");
            }
            return StubServer.Response.json("{\"version\":" + newest[0] + ",\"url\":\"" + newest[1] + "\"}");
        });
    }

    private static synchronized String[] find(String appId, String channel) {
        String[] entry = config.get(appId + "|" + channel);
        return entry != null ? entry : config.get(appId + "|*");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
