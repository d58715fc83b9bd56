// Stand-in for the OpenVPN core's status hub: the state listeners and the last log message.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class z_2 {
    private static final List<e_2> listeners = new CopyOnWriteArrayList<>();
    private static volatile String lastMessage = "";

    /** A state listener. */
    public interface e_2 {
        void I(String state, String logMessage, int resId, ConnectionStatus level, Intent intent);

        void P0(String uuid);
    }

    /** Adds a state listener. */
    public static void d(e_2 listener) {
        listeners.add(listener);
    }

    /** Removes a state listener. */
    public static void G(e_2 listener) {
        listeners.remove(listener);
    }

    /** Logs an exception. */
    public static void u(Exception e) {
        lastMessage = String.valueOf(e.getMessage());
    }

    /** The last log message. */
    public static String g(Context context) {
        return lastMessage;
    }

    static void updateState(String state, String message, ConnectionStatus level) {
        lastMessage = message;
        for (e_2 listener : listeners) {
            listener.I(state, message, 0, level, null);
        }
    }
}
