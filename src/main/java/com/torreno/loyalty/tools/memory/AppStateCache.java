/*
 * Process-wide singleton for state that screens and network callbacks share: the VPN state code,
 * the backend config, the ad list, the current and listed servers, and the connect time. instance
 * and getInstance return the same object.
 */
package com.torreno.loyalty.tools.memory;

import com.torreno.loyalty.https.bean.Advertising;
import com.torreno.loyalty.https.bean.Config;
import com.torreno.loyalty.https.bean.VpnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's state in memory. vpnState: 0 disconnected, 1 disconnecting, 2 connected, 3 connecting.
 */
public class AppStateCache {
    private static final AppStateCache INSTANCE = new AppStateCache();

    /**
     * Volatile so a state set on one thread is seen on others; the remaining fields are plain.
     */
    private volatile int vpnState = 0;
    private Config config;
    private List<Advertising> advertisingList = new ArrayList<>();
    private VpnInfo currentVpn;
    private List<VpnInfo> vpnList = new ArrayList<>();
    private long connectTime;

    public static AppStateCache instance() {
        return INSTANCE;
    }

    public static AppStateCache getInstance() {
        return INSTANCE;
    }

    public void setVpnState(int vpnState) {
        this.vpnState = vpnState;
    }

    /**
     * isStarted and isConnecting both test state 3, so they always agree.
     */
    public boolean isStarted() {
        return vpnState == 3;
    }

    public boolean isConnecting() {
        return vpnState == 3;
    }

    public boolean isWaiting() {
        return vpnState == 1;
    }

    public boolean isConnected() {
        return vpnState == 2;
    }

    public boolean isDisconnected() {
        return vpnState == 0;
    }

    /**
     * True for states 1, 2 and 3, anything other than fully disconnected.
     */
    public boolean isVpnActive() {
        return vpnState != 0;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setAdvertisingList(List<Advertising> advertisingList) {
        // Null becomes an empty list, so getAdvertisingList and getAdvertising can iterate without
        // a null check, and WoofApplication's isEmpty test holds.
        this.advertisingList = advertisingList == null ? new ArrayList<>() : advertisingList;
    }

    public List<Advertising> getAdvertisingList() {
        return advertisingList;
    }

    /**
     * The ad for the given position id, or null when the list has none.
     */
    public Advertising getAdvertising(int id) {
        // Linear scan returning the first match, so with duplicate ids the earlier entry wins.
        for (Advertising advertising : advertisingList) {
            if (advertising.getAdsLie() == id) {
                return advertising;
            }
        }
        return null;
    }

    public VpnInfo getCurrentVpn() {
        return currentVpn;
    }

    public void setCurrentVpn(VpnInfo currentVpn) {
        this.currentVpn = currentVpn;
    }

    public List<VpnInfo> getVpnList() {
        return vpnList;
    }

    public void setVpnList(List<VpnInfo> vpnList) {
        // Stored as given, including null; ServersActivity checks getVpnList for both null and
        // empty.
        this.vpnList = vpnList;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }
}
