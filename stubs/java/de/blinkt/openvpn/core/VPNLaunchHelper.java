// Stand-in for the OpenVPN core's launcher. The tunnel is a device and is not rebuilt: a launch
// reports "start_profile", then "CONNECTED" when the profile's first remote accepts a TCP
// connection, else "NOPROCESS" with the reason as the last log message.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VPNLaunchHelper {
    private static volatile VpnProfile running;

    /** Launches the profile. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.updateStateString("start_profile", "start_profile", ConnectionStatus.LEVEL_NOTCONNECTED);
        new Thread(() -> {
            Connection remote = profile.mConnections[0];
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(remote.mServerName, Integer.parseInt(remote.mServerPort)), 5000);
                running = profile;
                VpnStatus.updateStateString("CONNECTED", "Connected to " + remote.mServerName, ConnectionStatus.LEVEL_CONNECTED);
            } catch (IOException | RuntimeException e) {
                VpnStatus.updateStateString("NOPROCESS", remote.mServerName + ":" + remote.mServerPort + " " + e.getMessage(),
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }).start();
    }

    /** Ends the tunnel; reports "DISCONNECTED" only when one was up. */
    static void stop() {
        if (running != null) {
            running = null;
            VpnStatus.updateStateString("DISCONNECTED", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
