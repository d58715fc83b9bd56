// Stand-in for the OpenVPN core's profile (de.blinkt.openvpn), which no registry serves: only the
// fields the app uses.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    public int mCompatMode;
    public Connection[] mConnections = new Connection[0];
}
