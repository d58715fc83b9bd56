// Stand-in for the OpenVPN core's status hub: the state listeners and the last log message.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile String lastMessage = "";

    /** A state listener. */
    public interface StateListener {
        void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    /** Adds a state listener. */
    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    /** Removes a state listener. */
    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Logs an exception. */
    public static void logException(Exception e) {
        lastMessage = String.valueOf(e.getMessage());
    }

    /** The last log message. */
    public static String getLastCleanLogMessage(Context context) {
        return lastMessage;
    }

    static void updateStateString(String state, String message, ConnectionStatus level) {
        lastMessage = message;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, 0, level, null);
        }
    }
}
