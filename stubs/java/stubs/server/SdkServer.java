/*
 * Stand-in for the payment SDK's server (paths /api/sdk/... as com.valriza.HttpClient builds them), a part of StubServer.
 */
package stubs.server;

public class SdkServer {

    static void register(StubServer server) {
    }
}
