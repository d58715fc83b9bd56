/*
 * Token response wrapper: the ment code, a footNote text, and the GainToken payload under
 * dataInfo.
 */
package com.torreno.loyalty.https.bean;

public class GainTokenResult {
    private int ment;
    private String footNote;
    private GainToken dataInfo;

    public int getMent() {
        return ment;
    }

    public String getFootNote() {
        return footNote;
    }

    public GainToken getDataInfo() {
        return dataInfo;
    }
}
