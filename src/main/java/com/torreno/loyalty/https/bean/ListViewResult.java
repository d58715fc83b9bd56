/*
 * Server list response: a returnStatus code, a message, and the VpnInfo entries under news.
 */
package com.torreno.loyalty.https.bean;

import java.util.List;

public class ListViewResult {
    private int returnStatus;
    private String message;
    private List<VpnInfo> news;

    public int getReturnStatus() {
        return returnStatus;
    }

    public String getMessage() {
        return message;
    }

    public List<VpnInfo> getNews() {
        return news;
    }
}
