// Stand-in for the OpenVPN core's server entry: one "remote" line of a config.
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
