/*
 * Stand-in for the channel plugin framework's server (access-token check, pay order, pay notice), a part of StubServer.
 */
package stubs.server;

public class FrameworkServer {

    static void register(StubServer server) {
    }
}
