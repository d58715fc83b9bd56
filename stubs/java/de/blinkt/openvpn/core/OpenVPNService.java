// Stand-in for the OpenVPN core's service: bindable for de.blinkt.openvpn.START_SERVICE; its binder
// stops the tunnel.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new IOpenVPNServiceInternal.Stub();
    }
}
