// Stand-in for the OpenVPN service's binder interface.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface f_2 {
    /** Stops the tunnel. */
    boolean m0(boolean replaceConnection) throws RemoteException;

    /** The binder that the service hands out. */
    class b_2 extends Binder implements f_2 {
        @Override
        public boolean m0(boolean replaceConnection) {
            x_2.stop();
            return true;
        }

        /** The interface of a binder; null for null. */
        public static f_2 I(IBinder binder) {
            return binder instanceof f_2 ? (f_2) binder : null;
        }
    }
}
