/*
 * One server entry: fields filled from the server list response, plus a ping time and a parsed
 * VpnProfile that are set on the device later. ServersActivity shows the entries and writes
 * nothing back except through these setters; resetConfig clears the config and the profile
 * together.
 */
package com.torreno.loyalty.https.bean;

import de.blinkt.openvpn.VpnProfile;

import java.util.Map;

public class VpnInfo {
    private long second;
    private long proveNo;
    private String config;
    private int netUsageRate;
    private String serverId;
    /**
     * Transient, so Java serialization and JSON tools that honour the modifier skip it; it is
     * built on the device rather than read from the response.
     */
    private transient VpnProfile vpnProfile;
    private String siteIp;
    /**
     * Ping in ms; ServersActivity treats 0 as not measured and shows no suffix, while 42 appears
     * as "  42 ms" after the name.
     */
    private int time;
    private String simplicityDesignation;
    private Map<String, String> appellationNames;

    public long getSecond() {
        return second;
    }

    public long getProveNo() {
        return proveNo;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getNetUsageRate() {
        return netUsageRate;
    }

    public void setNetUsageRate(int netUsageRate) {
        this.netUsageRate = netUsageRate;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public VpnProfile getVpnProfile() {
        return vpnProfile;
    }

    public void setVpnProfile(VpnProfile vpnProfile) {
        this.vpnProfile = vpnProfile;
    }

    public String getSiteIp() {
        return siteIp;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getSimplicityDesignation() {
        return simplicityDesignation;
    }

    public Map<String, String> getAppellationNames() {
        return appellationNames;
    }

    /**
     * Drops the config and its parsed profile, so the next start fetches them again.
     */
    public void resetConfig() {
        // Both are cleared together so the profile never outlives the config text it was parsed
        // from.
        config = null;
        vpnProfile = null;
    }
}
