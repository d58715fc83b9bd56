/*
 * Status-only response: a backState code and an exegesis text, with no payload.
 */
package com.torreno.loyalty.https.bean;

public class IpValueResult {
    private int backState;
    private String exegesis;

    public int getBackState() {
        return backState;
    }

    public String getExegesis() {
        return exegesis;
    }
}
