// Stand-in for the OpenVPN core's config parser: reads the "remote HOST [PORT [PROTO]]" lines of
// an OpenVPN config into a profile's connections and ignores the other options.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final List<Connection> connections = new ArrayList<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            // Splits on whitespace only, unlike the OpenVPN core's parser, which also honours
            // quotes and backslash escapes, so a quoted host keeps its quote marks here.
            String[] words = line.trim().split("\\s+");
            if (!words[0].equals("remote")) {
                continue;
            }
            if (words.length < 2) {
                throw new ConfigParseError("remote without a host: " + line);
            }
            Connection connection = new Connection();
            connection.mServerName = words[1];
            if (words.length > 2) {
                connection.mServerPort = words[2];
            }
            if (words.length > 3) {
                connection.mUseUdp = !words[3].startsWith("tcp");
            }
            connections.add(connection);
        }
        if (connections.isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        profile.mConnections = connections.toArray(new Connection[0]);
        return profile;
    }
}
