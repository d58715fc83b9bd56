package com.torreno.loyalty.https.bean;

import com.torreno.loyalty.tools.common.VpnUtils;

/**
 * Body of the token request: the app and the device it is asked for, as JSON text.
 */
public class AppToken {
    private String applianceId = "YOUR_APP_ID";
    /**
     * Field initializers run per instance, so each AppToken reads the device id anew.
     */
    private String hardWareId = VpnUtils.getDeviceId();

    public String mediaText() {
        return VpnUtils.toJson(this);
    }
}
