/*
 * Stand-in for the three servers the app talks to and that cannot be had here: the payment SDK's
 * server, the channel plugin framework's server and the game's version server. One HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver); each server's part is its own handler class
 * (SdkServer, FrameworkServer, VersionServer), working from what it receives and its own small
 * config. Every request is kept so that the run can print it and tests can read it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    /** The port the app's settings (test_config.xml, the game's config, the developer info) name. */
    public static final int PORT = 18089;

    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query)
                    + (body.length == 0 ? "" : " " + bodyText());
        }
    }

    /** Answers one request: the status code and the body. */
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    public static class Response {
        public final int status;
        public final byte[] body;
        public final String contentType;

        public Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Response text(String text) {
            return new Response(200, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public static Response json(String json) {
            return new Response(200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    private final HttpServer server;
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    }

    /** Starts the server with the three servers' handlers. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        SdkServer.register(stub);
        FrameworkServer.register(stub);
        VersionServer.register(stub);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves every path under the prefix. */
    public void route(String prefix, Route route) {
        server.createContext(prefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request(exchange.getRequestMethod(),
                        exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                        readAll(exchange.getRequestBody()));
                received.add(request);
                Response response;
                try {
                    response = route.handle(request);
                } catch (Exception e) {
                    response = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
                }
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response.body);
                }
            }
        });
    }

    /** The requests received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received so far whose path ends with the suffix. */
    public List<Request> received(String pathSuffix) {
        List<Request> result = new ArrayList<>();
        for (Request request : received()) {
            if (request.path.endsWith(pathSuffix)) {
                result.add(request);
            }
        }
        return result;
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }
}
