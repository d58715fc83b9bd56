// Stand-in for the OpenVPN core's record of the profile to resume: the stand-in resumes none.
package de.blinkt.openvpn.core;

import android.content.Context;

public class u_2 {
    /** Forgets the profile to resume after a stop. */
    public static void r(Context context) {
    }
}
