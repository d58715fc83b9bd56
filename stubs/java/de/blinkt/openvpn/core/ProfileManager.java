// Stand-in for the OpenVPN core's profile store: keeps the profiles in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {
    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    /**
     * The library loads stored profiles here; this ignores the context.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        if (!profiles.contains(profile)) {
            profiles.add(profile);
        }
    }

    /** Saves one profile. */
    public static void saveProfile(Context context, VpnProfile profile) {
        getInstance(context).addProfile(profile);
    }

    /** Saves the profile list; the stand-in keeps it in memory only. */
    public void saveProfileList(Context context) {
    }

    /** Forgets the profile to resume after a stop; the stand-in resumes none. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
