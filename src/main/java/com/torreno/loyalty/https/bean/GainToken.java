/*
 * Holds the token string taken from the token response's dataInfo.
 */
package com.torreno.loyalty.https.bean;

public class GainToken {
    private String token;

    public String getToken() {
        return token;
    }
}
