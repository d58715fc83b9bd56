// Stand-in for the OpenVPN service's binder interface.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    /** Stops the tunnel. */
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    /** The binder that the service hands out. */
    class Stub extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VPNLaunchHelper.stop();
            return true;
        }

        /** The interface of a binder; null for null. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // Unlike AIDL, a remote binder gives null.
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
