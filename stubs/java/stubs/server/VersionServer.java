/*
 * Stand-in for the game's version server (newest version and install url for an app id and channel), a part of StubServer.
 * GET /version/check?appid=..&channel=.. answers {"version":N,"url":"..."} from its config: the
 * entry for the app id and channel, else the app id's entry for every channel ("*"); 404 for an
 * app it does not know. Its config is set anew each time the server starts.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VersionServer {

    /** "appid|channel" → {version, install url}. */
    private static final Map<String, String[]> config = new HashMap<>();


    /** Sets the newest version and its install url for the app id and channel ("*": every channel). */
    public static synchronized void setNewest(String appId, String channel, int version, String url) {
        config.put(appId + "|" + channel, new String[] {String.valueOf(version), url});
    }

    static void register(StubServer server) {
        synchronized (VersionServer.class) {
            config.clear();
            // the game as shipped (superstar_config.properties: appId), installed as versionCode 1
            setNewest("300008", "*", 2, "http://127.0.0.1:" + StubServer.PORT + "/version/apk/superstar-2.apk");
        }
        server.route("/version/check", request -> {
            Map<String, String> query = StubServer.form(request.query == null ? "" : request.query);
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
}
