/*
 * Response wrapper for IP lookups: a turnBack code, a footnote, and the IpInfo under information.
 */
package com.torreno.loyalty.https.bean;

public class IpInfoResult {
    private int turnBack;
    private String footnote;
    private IpInfo information;

    public int getTurnBack() {
        return turnBack;
    }

    public String getFootnote() {
        return footnote;
    }

    public IpInfo getInformation() {
        return information;
    }
}
