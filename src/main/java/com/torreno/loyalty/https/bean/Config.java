/*
 * Backend config; WoofApplication stores it in AppStateCache at startup.
 */
package com.torreno.loyalty.https.bean;

public class Config {
    private int placardReinvigorateTime;

    public int getPlacardReinvigorateTime() {
        return placardReinvigorateTime;
    }
}
