/*
 * Stand-in for Unity's UnityPlayer: UnitySendMessage, which delivers a message to a Unity object's
 * method. Here it keeps every message it received so the run command and the tests can read them.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** One message: the Unity object, its method, the message. */
    public static class Message {
        public final String object;
        public final String method;
        public final String message;

        Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }

    private static final List<Message> received = new ArrayList<>();

    public static synchronized void UnitySendMessage(String object, String method, String message) {
        received.add(new Message(object, method, message));
    }

    /** The messages received so far, oldest first. */
    public static synchronized List<Message> received() {
        return new ArrayList<>(received);
    }

    public static synchronized void clear() {
        received.clear();
    }
}
