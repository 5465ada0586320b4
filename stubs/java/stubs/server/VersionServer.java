/*
 * Stand-in for the game's version server (newest version and install url for an app id and channel), a part of StubServer.
 */
package stubs.server;

public class VersionServer {

    static void register(StubServer server) {
    }
}
