/*
 * Read-only data holder with three fields filled from a backend response; it has no setters.
 */
package com.torreno.loyalty.https.bean;

public class ConnectInfo {
    private String newsInfo;
    private int useTo;
    private String serverNum;

    public String getNewsInfo() {
        return newsInfo;
    }

    public int getUseTo() {
        return useTo;
    }

    public String getServerNum() {
        return serverNum;
    }
}
